/*
 * Holds one cue's source text and words; language, chunks and connections default to empty, so
 * only source and words must be given.
 */
package com.sun.subtitleoverlay.shadowing

data class ShadowingCueData(
    val source: String,
    val words: List<ShadowingWordData>,
    val sourceLanguage: String = "",
    val chunks: List<ShadowingChunkData> = emptyList(),
    val connections: List<ShadowingConnectionData> = emptyList()
)
