/*
 * Describes a video by provider, key, titles and episode labels, and derives a readable label for
 * it.
 */
package com.sun.subtitleoverlay.customer

data class PlaybackVideoIdentity(
    val provider: String,
    val providerVideoKey: String = "",
    val titles: List<String> = emptyList(),
    val episodeLabels: List<String> = emptyList(),
) {
    /**
     * Uses the first non-blank title, else the first non-blank episode label, else the provider
     * with its first character uppercased.
     */
    val displayLabel: String
        get() = titles.firstOrNull { it.isNotBlank() }
            ?: episodeLabels.firstOrNull { it.isNotBlank() }
            ?: provider.replaceFirstChar { it.uppercase() }
}
