package com.sun.subtitleoverlay.shadowing

import android.content.Context
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff
import com.sun.subtitleoverlay.subtitle.SubtitleCueSnapshot
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Resolves the shadowing track of each handed-off snapshot and gives the overlay the guide of a
 * primary cue.
 */
class ShadowingOverlayController(context: Context) {
    private val repository = ShadowingMetadataRepository(context.applicationContext)
    // resolve makes a network call, so it runs on this thread rather than the caller's.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile
    private var resolved: Pair<String, ResolvedShadowingTrack>? = null

    fun onSubtitleSnapshot(snapshot: SubtitleCueSnapshot) {
        executor.execute {
            val track = runCatching { repository.resolve(snapshot.primaryCues) }.getOrNull() ?: return@execute
            // A newer snapshot may have arrived while this one was resolving; its result is dropped.
            if (SubtitleCueHandoff.current()?.token == snapshot.token) resolved = snapshot.token to track
        }
    }

    /**
     * The guide of the primary cue at index, or "" when the cue has no shadowing or the track
     * belongs to a snapshot that is no longer handed off.
     */
    fun guideText(index: Int): String {
        val (token, track) = resolved ?: return ""
        if (SubtitleCueHandoff.current()?.token != token) return ""
        return track.cues.getOrNull(index)?.let { ShadowingPronunciation.plainText(it) }.orEmpty()
    }
}
