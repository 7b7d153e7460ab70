package com.sun.subtitleoverlay.customer

import java.util.Locale

data class AuthorizedSubtitleTrack(
    val id: String,
    val title: String,
    val episodeLabel: String,
    val provider: String,
    val providerVideoKey: String,
    val seriesKey: String,
    val seriesTitle: String,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val languageCode: String,
    val languageName: String,
    val label: String,
    val cueCount: Int
) {
    /**
     * Appends the episode label after a middle dot only when it has non-blank text; title "Pilot"
     * with a blank label stays "Pilot".
     */
    val displayTitle: String
        get() = if (episodeLabel.isBlank()) title else "$title · $episodeLabel"

    val displayLabel: String
        get() = "$displayTitle · $languageName"

    val isSeries: Boolean
        get() = seriesKey.isNotBlank() || seriesTitle.isNotBlank()

    /**
     * Blank seriesKey, provider "yt" and seriesTitle "Dark" give "series:yt|dark"; Locale.ROOT
     * keeps that key the same on every device locale, while non-series tracks each get their own
     * id-based key.
     */
    val seriesGroupKey: String
        get() = if (isSeries) {
            "series:${seriesKey.ifBlank { "$provider|${seriesTitle.lowercase(Locale.ROOT)}" }}"
        } else {
            "single:$id"
        }
}
