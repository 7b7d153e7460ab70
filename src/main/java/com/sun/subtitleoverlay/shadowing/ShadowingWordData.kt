/*
 * Holds one word's source text with its expected phonemes and syllables, plus spoken versions,
 * sentence stress and readings that default to empty.
 */
package com.sun.subtitleoverlay.shadowing

data class ShadowingWordData(
    val source: String,
    val phonemes: List<String>,
    val syllables: List<ShadowingSyllableData>,
    val spokenPhonemes: List<String> = emptyList(),
    val spokenSyllables: List<ShadowingSyllableData> = emptyList(),
    val sentenceStress: String = "",
    val readings: Map<String, String> = emptyMap()
)
