package com.sun.subtitleoverlay

import com.sun.subtitleoverlay.shadowing.ShadowingOverlayController
import com.sun.subtitleoverlay.subtitle.SubtitleCueSnapshot
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/* Bound reference to ShadowingOverlayController.onSubtitleSnapshot */
internal class SubtitleCompanionApplicationOnCreateClosure(receiver: Any?) : FunctionReferenceImpl(1, receiver, ShadowingOverlayController::class.java, "onSubtitleSnapshot", "onSubtitleSnapshot(Lcom/sun/subtitleoverlay/subtitle/SubtitleCueSnapshot;)V", 0), Function1<SubtitleCueSnapshot, Any?> {
    /**
     * Casts the bound receiver to ShadowingOverlayController; any other receiver throws
     * ClassCastException when a subtitle snapshot is delivered.
     */
    override fun invoke(p0: SubtitleCueSnapshot) {
        (this.receiver as ShadowingOverlayController).onSubtitleSnapshot(p0)
    }
}
