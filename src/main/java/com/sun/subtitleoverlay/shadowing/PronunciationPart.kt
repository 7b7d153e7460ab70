/*
 * One piece of a word's pronunciation, flagged as emphasized or symbolic; both flags default to
 * false.
 */
package com.sun.subtitleoverlay.shadowing

data class PronunciationPart(
    val text: String,
    val emphasized: Boolean = false,
    val symbolic: Boolean = false
)
