/*
 * Resizes subtitle text while a pinch runs, writing the new size into the service live and saving
 * it only when the gesture ends. Slot 1 goes through the service's own size setter; any other slot
 * is the secondary subtitle. The shared boolean refs mark a scale as begun and cancel any pending
 * tap.
 */
package com.sun.subtitleoverlay.overlay

import android.view.ScaleGestureDetector

import kotlin.jvm.internal.Ref

class SubtitleScaleGestureListener internal constructor(
        private val scaleLocked: Ref.BooleanRef,
        private val tapCandidate: Ref.BooleanRef,
        private val slot: Int,
        private val service: OverlayService
    ) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaleLocked.element = true
            tapCandidate.element = false
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (slot == 1) {
                service.setSubtitleTextSize(service.subtitleTextSizeSp * detector.scaleFactor, false)
            } else {
                // The secondary size is clamped here to 14–36 sp, e.g. 30 × 1.5 = 45 becomes 36.
                service.secondarySubtitleTextSizeSp =
                    (service.secondarySubtitleTextSizeSp * detector.scaleFactor).coerceIn(14f, 36f)
                service.secondarySubtitleView?.textSize = service.secondarySubtitleTextSizeSp
            }
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            if (slot == 1) {
                service.saveSubtitleTextSize()
            } else {
                service.saveSecondarySubtitleState()
            }
        }
    }
