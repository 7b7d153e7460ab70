/*
 * Decides whether an authorized subtitle track belongs to the video that is playing. A match needs
 * equal normalized providers, then either equal provider video keys or a title match. For series
 * tracks the title match also needs an equal episode signature such as "s2e5", built from explicit
 * numbers or parsed from labels. canEvaluate reports whether the metadata is enough to reach a
 * verdict, and sameVideo compares two tracks by the same keys, titles and episode signatures.
 * metadataLabels splits raw display strings into the title and episode lists that the identity
 * carries.
 */
package com.sun.subtitleoverlay.customer

internal object CurrentVideoLibrary {
    fun filter(
        tracks: List<AuthorizedSubtitleTrack>,
        identity: PlaybackVideoIdentity?
    ): List<AuthorizedSubtitleTrack> {
        // A null identity yields an empty list rather than every track.
        return identity?.let { safeIdentity ->
            tracks.filter { track -> matches(track, safeIdentity) }
        }.orEmpty()
    }

    fun matches(
        track: AuthorizedSubtitleTrack,
        identity: PlaybackVideoIdentity
    ): Boolean {
        val provider = normalizeProvider(track.provider)
        // A blank provider never matches, so tracks without a provider are never shown for any
        // video.
        if (provider.isBlank() || provider != normalizeProvider(identity.provider)) {
            return false
        }

        val trackKey = normalizeProviderVideoKey(provider, track.providerVideoKey)
        val identityKey = normalizeProviderVideoKey(provider, identity.providerVideoKey)
        // Unequal keys do not reject here; the code still falls through to the title comparison.
        if (trackKey.isNotBlank() && identityKey.isNotBlank() && trackKey == identityKey) {
            return true
        }

        val identityTitles = identity.titles.map(::normalizeText).filter { it.isNotBlank() }
        val trackTitles = listOf(track.seriesTitle, track.title)
            .map(::normalizeText)
            .filter { it.isNotBlank() }
            .distinct()
        val titleMatches = trackTitles.any { expected ->
            identityTitles.any { playing -> playing == expected || playing.startsWith("$expected ") }
        }
        if (!titleMatches) {
            return false
        }
        if (track.isSeries) {
            // A title match alone is not enough for a series track; the episode must also agree.
            return episodeMatches(track, identity)
        }
        return true
    }

    fun episodeMatches(
        track: AuthorizedSubtitleTrack,
        identity: PlaybackVideoIdentity
    ): Boolean {
        if (!track.isSeries) {
            return false
        }
        val expected = episodeSignature(track.episodeLabel, track.seasonNumber, track.episodeNumber)
            ?: return false
        // Titles are scanned too, so episode text embedded in a title string still counts.
        val playing = (identity.episodeLabels + identity.titles)
            .mapNotNull(::episodeSignature)
        return playing.any { it == expected }
    }

    /**
     * Returns true when the metadata is complete enough for matches to be trusted, including when
     * it would return a definite no, such as for a provider mismatch.
     */
    fun canEvaluate(
        track: AuthorizedSubtitleTrack,
        identity: PlaybackVideoIdentity
    ): Boolean {
        val provider = normalizeProvider(track.provider)
        if (provider != normalizeProvider(identity.provider)) {
            return true
        }

        val trackKey = normalizeProviderVideoKey(track.provider, track.providerVideoKey)
        val identityKey = normalizeProviderVideoKey(identity.provider, identity.providerVideoKey)
        if (trackKey.isNotBlank() && identityKey.isNotBlank()) {
            return true
        }

        val identityTitles = identity.titles.map(::normalizeText).filter { it.isNotBlank() }
        if (identityTitles.isEmpty()) {
            // With no playing titles, only a series track whose known episode differs from a
            // parsed playing episode gives a certain answer.
            if (!track.isSeries) {
                return false
            }
            val expected = episodeSignature(track.episodeLabel, track.seasonNumber, track.episodeNumber)
                ?: return false
            val playing = (identity.episodeLabels + identity.titles).mapNotNull(::episodeSignature)
            return playing.isNotEmpty() && expected !in playing
        }

        val trackTitles = listOf(track.seriesTitle, track.title)
            .map(::normalizeText)
            .filter { it.isNotBlank() }
        val titleMatches = trackTitles.any { expected ->
            identityTitles.any { playing -> playing == expected || playing.startsWith("$expected ") }
        }
        if (!titleMatches) {
            return true
        }
        if (!track.isSeries) {
            return true
        }

        // A matching series can only be judged once the playing metadata carries an episode signature.
        return (identity.episodeLabels + identity.titles).any { episodeSignature(it) != null }
    }

    fun sameVideo(
        left: AuthorizedSubtitleTrack,
        right: AuthorizedSubtitleTrack
    ): Boolean {
        val provider = normalizeProvider(left.provider)
        if (provider != normalizeProvider(right.provider)) {
            return false
        }

        val leftKey = normalizeProviderVideoKey(provider, left.providerVideoKey)
        val rightKey = normalizeProviderVideoKey(provider, right.providerVideoKey)
        // When both keys exist they decide outright, even if the titles agree.
        if (leftKey.isNotBlank() && rightKey.isNotBlank()) {
            return leftKey == rightKey
        }

        val leftSeries = normalizeText(left.seriesTitle.ifBlank { left.title })
        val rightSeries = normalizeText(right.seriesTitle.ifBlank { right.title })
        if (leftSeries.isBlank() || leftSeries != rightSeries) {
            return false
        }
        // Two tracks without any episode signature both give null, so equal titles alone make them
        // the same video.
        return episodeSignature(left.episodeLabel, left.seasonNumber, left.episodeNumber) ==
            episodeSignature(right.episodeLabel, right.seasonNumber, right.episodeNumber)
    }

    fun providerVideoKey(
        provider: String,
        mediaId: String
    ): String {
        return normalizeProviderVideoKey(normalizeProvider(provider), mediaId)
    }

    fun metadataLabels(
        primaryTitles: List<String>,
        displaySubtitle: String,
        displayDescription: String
    ): MetadataLabels {
        // Description text contributes only when it looks like episode metadata; it never becomes
        // a title.
        val titles = primaryTitles.filter { it.isNotBlank() }.distinct()
        val subtitle = displaySubtitle.trim()
        val description = displayDescription.trim()
        val videoTitles = (
            titles.filterNot { isEpisodeMetadata(it) } +
                listOf(subtitle)
                    .filter { it.isNotBlank() }
                    .filterNot { isEpisodeMetadata(it) }
            ).distinct()
        val episodeTitles = (
            listOf(subtitle, description)
                .filter { it.isNotBlank() }
                .filter { isEpisodeMetadata(it) } +
                titles.filter { isEpisodeMetadata(it) }
            ).distinct()
        return MetadataLabels(videoTitles, episodeTitles)
    }

    fun isGenericEpisodeLabel(value: String): Boolean {
        val normalized = normalizeText(value)
        // After normalization this accepts "episode 3" or "s1 e2 episode 3", but not "episode 3
        // pilot".
        return Regex("""(?:s\d+ e\d+ )?episode \d+""").matches(normalized)
    }

    fun isEpisodeMetadata(value: String): Boolean {
        return isGenericEpisodeLabel(value) || episodeSignature(value) != null
    }

    internal fun episodeSignature(
        value: String,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null
    ): String? {
        // Explicit numbers win over any label text.
        if (seasonNumber != null && episodeNumber != null) {
            return "s${seasonNumber}e$episodeNumber"
        }
        val text = value.lowercase()
        // For "Season 2 - Episode 05" the first pattern matches "season", "2", " - ", "episode",
        // "05", giving "s2e5" because toInt drops the leading zero; "3x07" gives "s3e7" through
        // the last pattern.
        val patterns = listOf(
            Regex("""\bs(?:eason)?\s*(\d{1,3})\s*[:._ -]*e(?:pisode|p)?\s*(\d{1,3})\b"""),
            Regex("""\bseason\s*(\d{1,3})\s*[,._: -]*\s*episode\s*(\d{1,3})\b"""),
            Regex("""\b(\d{1,3})x(\d{1,3})\b""")
        )
        // Patterns are tried in list order, and the first one with any match is used.
        val match = patterns.firstNotNullOfOrNull { pattern -> pattern.find(text) } ?: return null
        return "s${match.groupValues[1].toInt()}e${match.groupValues[2].toInt()}"
    }

    data class MetadataLabels(
        val titles: List<String>,
        val episodeLabels: List<String>
    )

    private fun normalizeText(value: String): String {
        return value
            .lowercase()
            .replace(Regex("""[^\p{L}\p{N}]+"""), " ")
            .trim()
    }

    private fun normalizeProvider(value: String): String {
        val normalized = value.trim().lowercase()
        // Both provider spellings collapse to "disney" so they compare equal.
        return if (normalized == "disneyplus") "disney" else normalized
    }

    private fun normalizeProviderVideoKey(
        provider: String,
        raw: String
    ): String {
        val normalizedProvider = normalizeProvider(provider)
        val value = raw.trim().lowercase()
        if (value.isBlank()) {
            return ""
        }
        // A key stored as "provider:id" is reduced to its id before the per-provider rules run.
        val prefix = "$normalizedProvider:"
        val withoutPrefix = if (value.startsWith(prefix)) {
            value.removePrefix(prefix)
        } else {
            value
        }
        // An empty result means no key, so callers fall back to titles. Netflix keys use the raw,
        // unstripped value. YouTube takes the v= query parameter or a bare id of at least six
        // characters. Other providers drop keys shorter than four characters.
        return when (normalizedProvider) {
            "netflix" -> NetflixEpisodeLinks.episodeId(raw) ?: ""
            "youtube" -> Regex("""[?&]v=([a-zA-Z0-9_-]{6,})""").find(withoutPrefix)?.groupValues?.get(1)
                ?.lowercase()
                ?: Regex("""[a-zA-Z0-9_-]{6,}""").matchEntire(withoutPrefix)?.value?.lowercase().orEmpty()
            else -> withoutPrefix.takeIf { it.length >= 4 }.orEmpty()
        }
    }
}
