/*
 * Holds a single shared snapshot of primary and optional secondary subtitle cues, identified by a
 * random token. prepare copies the lists, fingerprints them with truncated SHA-256, replaces any
 * earlier snapshot and notifies every observer. get returns the snapshot only for its current
 * token, and clear drops it. Every public method locks the object, so observers run while that
 * lock is held.
 */
package com.sun.subtitleoverlay.subtitle

import java.security.MessageDigest
import java.util.UUID

object SubtitleCueHandoff {
    private var active: SubtitleCueSnapshot? = null
    private val observers = mutableListOf<(SubtitleCueSnapshot?) -> Unit>()

    @Synchronized
    fun prepare(cues: List<SubtitleCue>): String = prepare(cues, emptyList())

    @Synchronized
    fun prepare(
        primaryCues: List<SubtitleCue>,
        secondaryCues: List<SubtitleCue>,
        primaryTrackId: String = "",
        secondaryTrackId: String = ""
    ): String {
        require(primaryCues.isNotEmpty()) { "No primary subtitle cues are available." }
        val primaryCopy = primaryCues.toList()
        val secondaryCopy = secondaryCues.toList()
        val token = UUID.randomUUID().toString()
        active = SubtitleCueSnapshot(
            token = token,
            primaryFingerprint = fingerprint(primaryCopy),
            primaryCues = primaryCopy,
            secondaryFingerprint = secondaryCopy.takeIf { it.isNotEmpty() }?.let(::fingerprint),
            secondaryCues = secondaryCopy,
            primaryTrackId = primaryTrackId,
            secondaryTrackId = secondaryTrackId
        )
        val snapshot = active
        observers.forEach { it(snapshot) }
        return token
    }

    @Synchronized
    fun get(token: String): SubtitleCueSnapshot? =
        active?.takeIf { token.isNotBlank() && it.token == token }

    @Synchronized
    fun current(): SubtitleCueSnapshot? = active

    @Synchronized
    fun addObserver(callback: (SubtitleCueSnapshot?) -> Unit) {
        observers += callback
        // A new observer immediately receives the current snapshot, which may be null.
        callback(active)
    }

    @Synchronized
    fun clear(token: String? = null) {
        // A stale token is ignored, so it cannot drop a newer snapshot; a null token clears
        // unconditionally.
        if (token != null && active?.token != token) return
        active = null
        observers.forEach { it(null) }
    }

    private fun fingerprint(cues: List<SubtitleCue>): String {
        val serialized = buildString {
            cues.forEach { cue ->
                append(cue.startMs)
                append('\u0001')
                append(cue.endMs)
                append('\u0001')
                append(cue.text)
                append('\u0002')
            }
        }
        // Keeps 12 digest bytes, which gives 24 hex characters.
        return MessageDigest
            .getInstance("SHA-256")
            .digest(serialized.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
