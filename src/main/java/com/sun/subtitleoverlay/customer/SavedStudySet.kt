/*
 * Bundles a video's saved primary and secondary subtitle cues with derived display-title and
 * cue-count values.
 */
package com.sun.subtitleoverlay.customer

import com.sun.subtitleoverlay.subtitle.SubtitleCue

data class SavedStudySet(
    val videoId: String,
    val title: String,
    val episodeLabel: String,
    val provider: String,
    val providerVideoKey: String,
    val sourceTrackId: String,
    val secondaryTrackId: String,
    val primaryCues: List<SubtitleCue>,
    val secondaryCues: List<SubtitleCue>,
    val updatedAt: String,
) {
    val displayTitle: String
        get() = if (episodeLabel.isBlank()) title else "$title · $episodeLabel"
    val cueCount: Int
        get() = primaryCues.size
    /**
     * Counts primary cues overlapping any secondary cue; strict comparisons exclude cues that
     * merely touch, so 1000–2000 against 2000–3000 is not counted.
     */
    val dualCueCount: Int
        get() = primaryCues.count { primary -> secondaryCues.any { secondary -> secondary.startMs < primary.endMs && secondary.endMs > primary.startMs } }
    val hasDualSubtitles: Boolean
        get() = dualCueCount > 0
}
