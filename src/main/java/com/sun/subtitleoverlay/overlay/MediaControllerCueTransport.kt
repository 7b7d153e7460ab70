/*
 * Adapts a platform MediaController to SavedCueTransport, so seeking and starting playback pass
 * straight to the controller's transport controls with no state of their own.
 */
package com.sun.subtitleoverlay.overlay

import android.media.session.MediaController

import com.sun.subtitleoverlay.study.SavedCueTransport

class MediaControllerCueTransport internal constructor(
    private val controller: MediaController
) : SavedCueTransport {
    override fun seekTo(positionMs: Long) {
        controller.transportControls.seekTo(positionMs)
    }

    override fun play() {
        controller.transportControls.play()
    }
}
