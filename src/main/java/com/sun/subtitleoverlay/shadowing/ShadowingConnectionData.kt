/*
 * Tags a word span with a type, label and confidence, all kept as strings.
 */
package com.sun.subtitleoverlay.shadowing

data class ShadowingConnectionData(
    val startWord: Int,
    val endWord: Int,
    val type: String,
    val label: String,
    val confidence: String
)
