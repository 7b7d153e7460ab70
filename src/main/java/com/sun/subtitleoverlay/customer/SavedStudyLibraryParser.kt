/*
 * Turns JSON rows, one per saved cue, into study sets. Rows are grouped by trimmed video_id. Each
 * group is sorted by cue start and folded into primary and secondary cue lists. Video metadata
 * comes from the embedded video of the first sorted row. Groups with no valid cue are dropped, and
 * sets are sorted by title, then episode label, ignoring case.
 */
package com.sun.subtitleoverlay.customer

import com.sun.subtitleoverlay.subtitle.SubtitleCue
import org.json.JSONArray
import org.json.JSONObject

object SavedStudyLibraryParser {

    fun parse(rows: JSONArray): List<SavedStudySet> {
        // The linked map keeps first-seen order, which stays as the tie-break because the final
        // sort is stable; non-object rows and blank video ids are skipped.
        val byVideoId = linkedMapOf<String, MutableList<JSONObject>>()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val videoId = row.optString("video_id").trim()
            if (videoId.isBlank()) continue
            byVideoId.getOrPut(videoId) { mutableListOf() }.add(row)
        }

        return byVideoId
            .mapNotNull { (videoId, videoRows) ->
                val sortedRows = videoRows.sortedBy { it.optLong("cue_start_ms", Long.MAX_VALUE) }
                val cues = mutableListOf<SubtitleCue>()
                val secondaryCues = mutableListOf<SubtitleCue>()
                var updatedAt = ""
                var sourceTrackId = ""
                var secondaryTrackId = ""

                sortedRows.forEach { row ->
                    val start = row.optLong("cue_start_ms", -1L)
                    val end = row.optLong("cue_end_ms", -1L)
                    val text = cleanText(row.optString("source_text"))
                    // Drops a missing or negative start, an end not after the start, or blank
                    // text; for example, start 1000 with end 1000 is skipped.
                    if (start < 0L || end <= start || text.isBlank()) return@forEach

                    cues += SubtitleCue(start, end, text)
                    // Track ids come from the first kept row that has a non-blank one.
                    if (sourceTrackId.isBlank()) {
                        sourceTrackId = row.optString("source_track_id").nullSafe()
                    }
                    if (secondaryTrackId.isBlank()) {
                        secondaryTrackId = row.optString("secondary_track_id").nullSafe()
                    }
                    val secondaryText = cleanText(row.optString("secondary_text"))
                    if (secondaryText.isNotBlank()) {
                        // Secondary cues reuse the primary timing, so there can be fewer of them
                        // than primary cues.
                        secondaryCues += SubtitleCue(start, end, secondaryText)
                    }
                    val rowUpdatedAt = row.optString("updated_at").nullSafe()
                    // Keeps the lexicographically greatest string; for ISO-8601 values in one
                    // format, that is the latest time.
                    if (rowUpdatedAt > updatedAt) {
                        updatedAt = rowUpdatedAt
                    }
                }

                if (cues.isEmpty()) return@mapNotNull null
                // Metadata is read from the earliest row even when that row was rejected as a cue.
                val firstRow = sortedRows.firstOrNull()
                val video = embeddedVideo(firstRow?.opt("video"))
                SavedStudySet(
                    videoId = videoId,
                    title = video?.optString("title").orEmpty().trim().ifBlank { "Saved Study" },
                    episodeLabel = video?.optString("episode_label").orEmpty().trim(),
                    provider = video?.optString("provider").orEmpty().trim(),
                    providerVideoKey = video?.optString("provider_video_key").orEmpty().trim(),
                    sourceTrackId = sourceTrackId,
                    secondaryTrackId = secondaryTrackId,
                    primaryCues = cues,
                    secondaryCues = secondaryCues,
                    updatedAt = updatedAt,
                )
            }
            .sortedWith(compareBy({ it.title.lowercase() }, { it.episodeLabel.lowercase() }))
    }

    private fun cleanText(value: String): String =
        value.replace(Regex("\\s+"), " ").trim()

    /**
     * Trims the value and maps the text "null", in any case, to empty.
     */
    private fun String.nullSafe(): String =
        trim().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

    /**
     * Takes an object as is, or the first element of an array; anything else gives null, so the
     * title falls back to "Saved Study".
     */
    private fun embeddedVideo(value: Any?): JSONObject? =
        when (value) {
            is JSONObject -> value
            is JSONArray -> value.optJSONObject(0)
            else -> null
        }
}
