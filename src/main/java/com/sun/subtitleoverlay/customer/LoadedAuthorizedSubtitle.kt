/*
 * Pairs a subtitle track id with its list of parsed cues.
 */
package com.sun.subtitleoverlay.customer

import com.sun.subtitleoverlay.subtitle.SubtitleCue

data class LoadedAuthorizedSubtitle(
    val trackId: String,
    val cues: List<SubtitleCue>,
)
