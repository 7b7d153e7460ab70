package com.sun.subtitleoverlay.subtitle

/**
 * One handed-off cue list; the primary fingerprint is the list id that selections and synced
 * study rows are keyed on.
 */
data class SubtitleCueSnapshot(
    val token: String,
    val primaryFingerprint: String,
    val primaryCues: List<SubtitleCue>,
    val secondaryFingerprint: String?,
    val secondaryCues: List<SubtitleCue>,
    val primaryTrackId: String,
    val secondaryTrackId: String
)
