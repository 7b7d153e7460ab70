/*
 * Seeks to the cue's start plus the offset, clamped at zero, and calls play only when playback was
 * not already running.
 */
package com.sun.subtitleoverlay.study

import com.sun.subtitleoverlay.subtitle.SubtitleCue

class SavedCueSeekExecutor {
    fun playFromExactStart(
        cue: SubtitleCue,
        wasPlaying: Boolean,
        transport: SavedCueTransport,
        offsetMs: Long = 0L,
    ) {
        transport.seekTo((cue.startMs + offsetMs).coerceAtLeast(0L))
        if (!wasPlaying) {
            transport.play()
        }
    }
}
