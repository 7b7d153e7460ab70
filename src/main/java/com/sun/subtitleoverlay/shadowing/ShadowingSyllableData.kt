package com.sun.subtitleoverlay.shadowing

/**
 * ARPAbet phonemes of one syllable; stress is 0 for none, 1 for primary and 2 for secondary.
 */
data class ShadowingSyllableData(
    val phonemes: List<String>,
    val stress: Int
)
