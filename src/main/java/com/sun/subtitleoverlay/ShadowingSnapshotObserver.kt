package com.sun.subtitleoverlay

import com.sun.subtitleoverlay.shadowing.ShadowingOverlayController
import com.sun.subtitleoverlay.subtitle.SubtitleCueSnapshot

/* Hands each subtitle snapshot to ShadowingOverlayController.onSubtitleSnapshot */
internal class ShadowingSnapshotObserver(private val controller: ShadowingOverlayController) : (SubtitleCueSnapshot) -> Unit {
    override fun invoke(snapshot: SubtitleCueSnapshot) {
        controller.onSubtitleSnapshot(snapshot)
    }
}
