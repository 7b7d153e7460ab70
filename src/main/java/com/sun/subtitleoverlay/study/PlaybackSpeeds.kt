/*
 * Moves a playback speed one tenth up or down, snapping off-grid values to the next tenth in that
 * direction and keeping results within 0.5 to 4.
 */
package com.sun.subtitleoverlay.study

import kotlin.math.ceil
import kotlin.math.floor

object PlaybackSpeeds {
    private const val MIN_SPEED = 0.5f
    private const val MAX_SPEED = 4f

    fun step(current: Float, direction: Int): Float {
        val safeCurrent = current.takeIf { it.isFinite() && it > 0f } ?: 1f
        val tenths = (safeCurrent.coerceIn(MIN_SPEED, MAX_SPEED) * 10f)
        val nextTenths = if (direction > 0) {
            // For example, 1.25 up gives floor(12.501) + 1 = 13, so 1.3, and down gives
            // ceil(12.499) - 1 = 12, so 1.2; the 0.001 nudge absorbs float error on exact tenths.
            floor(tenths + 0.001f).toInt() + 1
        } else {
            ceil(tenths - 0.001f).toInt() - 1
        }
        return (nextTenths / 10f).coerceIn(MIN_SPEED, MAX_SPEED)
    }
}
