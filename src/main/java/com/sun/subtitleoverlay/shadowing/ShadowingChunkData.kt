/*
 * Marks a span of words, from startWord to endWord, with its text.
 */
package com.sun.subtitleoverlay.shadowing

data class ShadowingChunkData(
    val startWord: Int,
    val endWord: Int,
    val text: String
)
