/*
 * One timed subtitle entry: its text with start and end times.
 */
package com.sun.subtitleoverlay.subtitle

data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String
)
