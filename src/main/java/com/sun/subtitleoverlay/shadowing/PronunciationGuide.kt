/*
 * Holds a pronunciation guide: a locale, source text and per-word pronunciations.
 */
package com.sun.subtitleoverlay.shadowing

data class PronunciationGuide(
    val locale: String,
    val source: String,
    val words: List<PronunciationWord>
)
