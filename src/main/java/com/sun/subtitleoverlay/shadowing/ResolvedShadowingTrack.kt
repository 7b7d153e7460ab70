package com.sun.subtitleoverlay.shadowing

/**
 * Cues for one track and language, one slot per display cue and null where a cue has no
 * shadowing, kept in the order the list was built.
 */
data class ResolvedShadowingTrack(
    val trackId: String,
    val languageCode: String,
    val cues: List<ShadowingCueData?>
)
