/*
 * Identifies the video behind a saved study and decides whether a given video identity is that
 * video. Provider keys are tried first, then normalized title and episode matching. Watch URLs are
 * built only for Netflix and YouTube targets.
 */
package com.sun.subtitleoverlay.customer

import java.util.Locale

data class SavedStudyPlaybackTarget(
    val provider: String,
    val videoKey: String,
    val title: String,
    val episodeLabel: String,
) {
    fun matches(identity: PlaybackVideoIdentity?): Boolean {
        // Lowercases and collapses every run of non-letter, non-digit characters to a single space.
        fun normalize(value: String): String =
            value.lowercase(Locale.ROOT)
                .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
                .trim()

        if (identity == null) return false
        if (provider.lowercase(Locale.ROOT) != identity.provider.lowercase(Locale.ROOT)) return false

        // Both keys go through the same call with the target's provider, and they decide the
        // result only when both are non-blank.
        val targetKey = CurrentVideoLibrary.providerVideoKey(provider, videoKey)
        val currentKey = CurrentVideoLibrary.providerVideoKey(provider, identity.providerVideoKey)
        if (targetKey.isNotBlank() && currentKey.isNotBlank()) {
            return targetKey == currentKey
        }

        val targetTitle = normalize(title)
        if (targetTitle.isBlank() || identity.titles.none { normalize(it) == targetTitle }) {
            return false
        }
        // With no target episode label, a title match alone counts as a match.
        if (episodeLabel.isBlank()) return true

        val targetEpisodeSignature = CurrentVideoLibrary.episodeSignature(episodeLabel)
        // Titles are searched as well; signatures are compared when the target label yields one,
        // otherwise normalized text is compared.
        return (identity.episodeLabels + identity.titles).any { label ->
            if (targetEpisodeSignature != null) {
                CurrentVideoLibrary.episodeSignature(label) == targetEpisodeSignature
            } else {
                normalize(label) == normalize(episodeLabel)
            }
        }
    }

    fun playbackUrl(): String? =
        when (provider.lowercase(Locale.ROOT)) {
            "netflix" -> NetflixEpisodeLinks.episodeId(videoKey)
                ?.let { episodeId -> "https://www.netflix.com/watch/$episodeId" }
            "youtube" -> {
                val raw = videoKey.removePrefix("youtube:")
                // Takes an 11-character id from a v= parameter, else the whole key if it is itself
                // such an id; for example, "youtube:abc" gives null.
                val videoId = Regex("""[?&]v=([A-Za-z0-9_-]{11})(?:&|$)""").find(raw)?.groupValues?.get(1)
                    ?: raw.takeIf { it.matches(Regex("""[A-Za-z0-9_-]{11}""")) }
                videoId?.let { "https://www.youtube.com/watch?v=$it" }
            }
            else -> null
        }
}
