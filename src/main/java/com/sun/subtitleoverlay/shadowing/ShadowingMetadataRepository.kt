/*
 * Looks up shadowing-practice metadata for the subtitle track on screen by fetching active
 * subtitle tracks from a Supabase REST endpoint and taking the first row whose cues line up with
 * the displayed cues. resolve reads a stored access token, calls request, then checks rows in
 * order with matchesDisplayTrack. For a matching row, parseShadowingCues and the parse helpers
 * turn each cue's "shadowing" object into data classes. Malformed entries are dropped or mapped to
 * null instead of throwing, and a missing token, a non-2xx status or an unparseable body all give
 * null.
 */
package com.sun.subtitleoverlay.shadowing

import android.content.Context
import com.sun.subtitleoverlay.customer.CustomerBackendConfig
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class ShadowingMetadataRepository(private val context: Context) {
    fun resolve(displayCues: List<SubtitleCue>): ResolvedShadowingTrack? {
        if (displayCues.isEmpty()) {
            return null
        }

        // Without a stored non-blank token no request is made.
        val prefs = context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null

        // The comma-joined column list is percent-encoded, so the commas are sent as %2C.
        val select = listOf("id", "language_code", "cues").joinToString(",").encodeQueryValue()
        // Rows come back newest-updated first, so when several tracks match, the most recently
        // updated one wins.
        val response = request(
            url = "$SUPABASE_URL/rest/v1/subtitle_tracks?select=$select&is_active=eq.true&order=updated_at.desc",
            accessToken = accessToken,
        )
        if (response.status !in 200..299) {
            return null
        }

        // A 2xx body that is not a JSON array is treated the same as no match.
        val rows = runCatching { JSONArray(response.body) }.getOrNull() ?: return null
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val dbCues = row.optJSONArray("cues") ?: continue
            if (!matchesDisplayTrack(displayCues, dbCues)) continue

            // The list has one entry per database cue, so it is index-aligned with displayCues;
            // the size check in matchesDisplayTrack guarantees equal lengths.
            val shadowingCues = parseShadowingCues(dbCues)
            // A matching row whose cues carry no usable shadowing data is skipped, and the search
            // goes on to older rows.
            if (shadowingCues.any { it != null }) {
                return ResolvedShadowingTrack(
                    trackId = row.optString("id"),
                    languageCode = row.optString("language_code"),
                    cues = shadowingCues,
                )
            }
        }
        return null
    }

    // Compares a sample of cues (first, quarters, last) by timing and normalized text.
    internal fun matchesDisplayTrack(displayCues: List<SubtitleCue>, dbCues: JSONArray): Boolean {
        // Only same-length tracks can match, because the returned cues are used by display index.
        if (displayCues.size != dbCues.length() || displayCues.isEmpty()) return false

        // The linked set drops repeated indexes. For size 3 the candidates 0, 0, 1, 2, 2 shrink to
        // {0, 1, 2}, and for size 1 only index 0 is checked.
        val indexes = linkedSetOf(
            0,
            displayCues.size / 4,
            displayCues.size / 2,
            displayCues.size * 3 / 4,
            displayCues.lastIndex,
        )

        return indexes.all { index ->
            val displayCue = displayCues[index]
            val dbCue = dbCues.optJSONObject(index) ?: return@all false
            // Seconds become milliseconds and are truncated, so 1.2345 s becomes 1234 ms. A
            // missing field gives NaN, which Kotlin converts to 0, so a missing end always fails
            // the endMs > startMs check.
            val startMs = (dbCue.optDouble("start", Double.NaN) * 1_000.0).toLong()
            val endMs = (dbCue.optDouble("end", Double.NaN) * 1_000.0).toLong()
            // Each bound may differ by up to 850 ms, so a display start of 1000 ms matches a
            // database start of 1.8 s (800 ms off). Text must match exactly apart from outer and
            // repeated whitespace, so case and punctuation count.
            startMs >= 0 &&
                endMs > startMs &&
                abs(startMs - displayCue.startMs) <= TIMING_TOLERANCE_MS &&
                abs(endMs - displayCue.endMs) <= TIMING_TOLERANCE_MS &&
                normalizeText(dbCue.optString("text")) == normalizeText(displayCue.text)
        }
    }

    private fun parseShadowingCues(dbCues: JSONArray): List<ShadowingCueData?> {
        val result = mutableListOf<ShadowingCueData?>()
        for (index in 0 until dbCues.length()) {
            // A cue with no "shadowing" object yields a null entry rather than being skipped,
            // which keeps the indexes aligned.
            val shadowing = dbCues.optJSONObject(index)?.optJSONObject("shadowing")
            result.add(parseShadowingCue(shadowing))
        }
        return result
    }

    private fun parseShadowingCue(value: JSONObject?): ShadowingCueData? {
        if (value == null) return null
        val source = value.optString("source").trim()
        val wordsJson = value.optJSONArray("words") ?: return null
        val words = mutableListOf<ShadowingWordData>()
        for (index in 0 until wordsJson.length()) {
            parseWord(wordsJson.optJSONObject(index))?.let(words::add)
        }
        val chunks = parseChunks(value.optJSONArray("chunks"))
        val connections = parseConnections(value.optJSONArray("connections"))
        val cue = ShadowingCueData(
            source = source,
            words = words,
            sourceLanguage = value.optString("source_language").trim(),
            chunks = chunks,
            connections = connections,
        )
        // A cue is kept only if it has a non-blank source and at least one valid word. Chunks and
        // connections may be empty.
        return cue.takeIf { it.source.isNotBlank() && it.words.isNotEmpty() }
    }

    private fun parseWord(value: JSONObject?): ShadowingWordData? {
        if (value == null) return null
        val source = value.optString("source").trim()
        // A word with a blank source is dropped entirely.
        if (source.isBlank()) return null
        val readings = mutableMapOf<String, String>()
        value.optJSONObject("readings")?.let { readingsJson ->
            for (property in readingsJson.keys()) {
                // The readings map keeps only non-blank values and keeps each JSON property name
                // as its key.
                val reading = readingsJson.optString(property).trim().takeIf { it.isNotBlank() }
                if (reading != null) readings[property] = reading
            }
        }
        return ShadowingWordData(
            source = source,
            phonemes = value.optJSONArray("phonemes").stringList(),
            syllables = parseSyllables(value.optJSONArray("syllables")),
            spokenPhonemes = value.optJSONArray("spoken_phonemes").stringList(),
            spokenSyllables = parseSyllables(value.optJSONArray("spoken_syllables")),
            sentenceStress = value.optString("sentence_stress").trim(),
            readings = readings,
        )
    }

    private fun parseSyllables(value: JSONArray?): List<ShadowingSyllableData> {
        val result = mutableListOf<ShadowingSyllableData>()
        if (value == null) return result
        for (index in 0 until value.length()) {
            val syllable = value.optJSONObject(index) ?: continue
            val phonemes = syllable.optJSONArray("phonemes").stringList()
            // A syllable with no non-blank phonemes is discarded. A missing stress defaults to 0.
            if (phonemes.isNotEmpty()) {
                result.add(ShadowingSyllableData(phonemes = phonemes, stress = syllable.optInt("stress", 0)))
            }
        }
        return result
    }

    private fun parseChunks(value: JSONArray?): List<ShadowingChunkData> {
        val result = mutableListOf<ShadowingChunkData>()
        if (value == null) return result
        for (index in 0 until value.length()) {
            val chunk = value.optJSONObject(index) ?: continue
            val start = chunk.optInt("start_word", -1)
            val end = chunk.optInt("end_word", -1)
            // A missing index reads as -1 and is rejected, and so is an inverted range such as
            // start 2, end 1. The indexes are not checked against the word count.
            if (start >= 0 && end >= start) {
                result.add(
                    ShadowingChunkData(
                        startWord = start,
                        endWord = end,
                        text = chunk.optString("text").trim(),
                    )
                )
            }
        }
        return result
    }

    private fun parseConnections(value: JSONArray?): List<ShadowingConnectionData> {
        val result = mutableListOf<ShadowingConnectionData>()
        if (value == null) return result
        for (index in 0 until value.length()) {
            val connection = value.optJSONObject(index) ?: continue
            val start = connection.optInt("start_word", -1)
            val end = connection.optInt("end_word", -1)
            // Same range rule as chunks. A missing text field becomes an empty string after
            // trimming.
            if (start >= 0 && end >= start) {
                result.add(
                    ShadowingConnectionData(
                        startWord = start,
                        endWord = end,
                        type = connection.optString("type").trim(),
                        label = connection.optString("label").trim(),
                        confidence = connection.optString("confidence").trim(),
                    )
                )
            }
        }
        return result
    }

    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        val result = mutableListOf<String>()
        for (index in 0 until length()) {
            // Blank entries are skipped, so the result can be shorter than the array.
            optString(index).takeIf { it.isNotBlank() }?.let(result::add)
        }
        return result
    }

    private fun request(url: String, accessToken: String): HttpResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("apikey", SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val status = connection.responseCode
            // For non-2xx statuses the error stream is read so the body is still captured. A null
            // stream gives an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            HttpResponse(status = status, body = body)
        } finally {
            // Disconnecting in finally releases the connection whether reading succeeds or throws.
            connection.disconnect()
        }
    }

    private fun String.encodeQueryValue(): String {
        // URLEncoder uses form encoding, which turns spaces into '+', so they are rewritten as %20
        // for the query string.
        return URLEncoder.encode(this, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }

    private fun normalizeText(value: String): String {
        // Trims the text and collapses every whitespace run, including newlines, to a single
        // space, so "a\n  b" equals "a b".
        return value.trim().replace(Regex("\\s+"), " ")
    }

    private data class HttpResponse(
        val status: Int,
        val body: String,
    )

    companion object {
        private const val AUTH_PREFS = "customer_auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 20_000
        /**
         * Applied separately to the start and end of each sampled cue.
         */
        private const val TIMING_TOLERANCE_MS = 850L
        private const val SUPABASE_URL = CustomerBackendConfig.SUPABASE_URL
        private const val SUPABASE_PUBLISHABLE_KEY = CustomerBackendConfig.SUPABASE_PUBLISHABLE_KEY
    }
}
