package com.sun.subtitleoverlay

import android.app.Application
import com.sun.subtitleoverlay.shadowing.ShadowingOverlayController
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff

class SubtitleCompanionApplication : Application() {
    lateinit var shadowingController: ShadowingOverlayController
        private set

    override fun onCreate() {
        super.onCreate()
        shadowingController = ShadowingOverlayController(this)
        val onSnapshot = ShadowingSnapshotObserver(shadowingController)
        // A cleared hand-off has no snapshot to give; the controller gives no guide for a snapshot
        // that is no longer handed off.
        SubtitleCueHandoff.addObserver { snapshot -> snapshot?.let { onSnapshot(it) } }
    }
}
