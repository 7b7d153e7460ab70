/*
 * Playback controls the seek executor needs: seek to a millisecond position, and play.
 */
package com.sun.subtitleoverlay.study

interface SavedCueTransport {
    fun seekTo(positionMs: Long)
    fun play()
}
