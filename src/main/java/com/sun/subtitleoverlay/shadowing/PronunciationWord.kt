/*
 * Pairs a source word with the list of pronunciation parts that make it up.
 */
package com.sun.subtitleoverlay.shadowing

data class PronunciationWord(
    val source: String,
    val parts: List<PronunciationPart>
)
