/*
 * Maps on-screen speed labels to one of five supported speeds, recognizes the speed menu label,
 * and steps between neighbouring speeds.
 */
package com.sun.subtitleoverlay.playback

object NetflixSpeedLabels {
    val speeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f)

    /**
     * Labels are matched as words, then bare numbers, then a number with x, ×, or 배. For example,
     * "1,25 ×" becomes "1.25 ×", and the pattern yields 1.25.
     */
    fun speed(label: String): Float? {
        val normalized = label.lowercase().trim().replace(',', '.')
        if (normalized in setOf("normal", "normal speed", "보통", "기본", "일반")) return 1f
        normalized.toFloatOrNull()?.takeIf { it in speeds }?.let { return it }
        return Regex("""(?:^|\s)(0\.5|0\.75|1(?:\.0)?|1\.25|1\.5)\s*(?:x|×|배)(?=\s|$|[,()])""")
            .find(normalized)?.groupValues?.get(1)?.toFloatOrNull()
    }

    fun isMenu(label: String): Boolean {
        val normalized = label.lowercase().trim()
        return normalized == "speed" || normalized.startsWith("playback speed") ||
            normalized.startsWith("speed ") || normalized.contains("재생 속도") || normalized == "속도"
    }

    /**
     * The 0.01 margin avoids float misses. step(1.0f, 1) gives 1.25, and step(1.5f, 1) stays at
     * 1.5.
     */
    fun step(current: Float, direction: Int): Float =
        if (direction > 0) speeds.firstOrNull { it > current + .01f } ?: speeds.last()
        else speeds.lastOrNull { it < current - .01f } ?: speeds.first()
}
