/*
 * Keeps the user's selected subtitle cues in step between a local preference cache and a Supabase
 * REST table named study_saved_cues. rememberTrack stores the video and track ids under a
 * fingerprint of the cue list and, on its first call, registers a preference listener and a
 * SubtitleCueHandoff observer. When a snapshot is handed off, its saved rows are fetched, matched
 * back to cue indices and written to the "subtitle_overlay" selection cache. When that cache
 * changes by other means, the remote rows for the video are deleted and re-inserted on one
 * background thread. Every sync step returns quietly without a stored study context or a non-blank
 * access token.
 */
package com.sun.subtitleoverlay.customer

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff
import com.sun.subtitleoverlay.subtitle.SubtitleCueSnapshot
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object StudySyncManager {
    private const val AUTH_PREFS = "customer_auth"
    private const val AUTH_ACCESS_TOKEN = "access_token"
    private const val CONTEXT_PREFS = "study_sync_context"
    private const val VIDEO_KEY_PREFIX = "video_"
    private const val TRACK_KEY_PREFIX = "track_"
    private const val SELECTION_KEY_PREFIX = "study_selection_indices_"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000

    /**
     * Set by the first ensureStarted call so the listener and observer are registered only once.
     */
    private val started = AtomicBoolean(false)
    /**
     * True only while writeSelectionCache edits the cache, so the listener ignores that write.
     */
    private val suppressSelectionListener = AtomicBoolean(false)
    /**
     * One worker thread, so pushes run one at a time in the order they were queued.
     */
    private val syncExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile
    private var appContext: Context? = null

    private val selectionListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (suppressSelectionListener.get()) return@OnSharedPreferenceChangeListener
        if (key?.startsWith(SELECTION_KEY_PREFIX) != true) return@OnSharedPreferenceChangeListener

        val listId = key.removePrefix(SELECTION_KEY_PREFIX)
        val snapshot = SubtitleCueHandoff.current()
        // A stored index list only has meaning against the cue list it was made for, so changes
        // for any other fingerprint are not pushed.
        if (snapshot == null || snapshot.primaryFingerprint != listId) return@OnSharedPreferenceChangeListener

        val context = appContext ?: return@OnSharedPreferenceChangeListener
        syncExecutor.execute {
            // Network or HTTP failures are swallowed here. The local selection stays as it is and
            // nothing is retried.
            runCatching { pushSnapshotSelection(context, snapshot) }
        }
    }

    fun rememberTrack(context: Context, trackId: String, videoId: String, cues: List<SubtitleCue>) {
        // Blank ids or an empty cue list store nothing and do not start the sync.
        if (trackId.isBlank() || videoId.isBlank() || cues.isEmpty()) return
        val appContext = context.applicationContext
        ensureStarted(appContext)
        // contextFor finds these entries by snapshot.primaryFingerprint, so they are only found
        // when that value equals this fingerprint.
        val listId = fingerprint(cues)
        appContext.getSharedPreferences(CONTEXT_PREFS, Context.MODE_PRIVATE).edit {
            putString(VIDEO_KEY_PREFIX + listId, videoId)
            putString(TRACK_KEY_PREFIX + listId, trackId)
        }
    }

    private fun ensureStarted(context: Context) {
        // Refreshed on every call, even after start-up, so the listener always uses the latest
        // application context.
        appContext = context.applicationContext
        // compareAndSet lets only one caller, even among concurrent ones, go on to register.
        if (!started.compareAndSet(false, true)) return

        context.getSharedPreferences("subtitle_overlay", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(selectionListener)

        SubtitleCueHandoff.addObserver { snapshot ->
            snapshot ?: return@addObserver
            hydrateSnapshot(context, snapshot)
        }
    }

    private fun hydrateSnapshot(context: Context, snapshot: SubtitleCueSnapshot) {
        val preferences = context.getSharedPreferences("subtitle_overlay", Context.MODE_PRIVATE)
        val selectionKey = SELECTION_KEY_PREFIX + snapshot.primaryFingerprint
        // The cached selection is kept unless the remote one loads; then it replaces it.
        val studyContext = contextFor(context, snapshot.primaryFingerprint) ?: return
        val accessToken = accessToken(context) ?: return
        val selectedIndices = runCatching {
            // Fetches only the start and end times of every saved row for the video, earliest
            // first.
            val query = buildString {
                append("select=cue_start_ms,cue_end_ms")
                append("&video_id=eq.").append(encode(studyContext.videoId))
                append("&order=cue_start_ms.asc")
            }
            val response = request(
                method = "GET",
                path = "/rest/v1/study_saved_cues?$query",
                accessToken = accessToken,
            )
            response.ensureSuccess()
            matchRemoteRows(snapshot.primaryCues, JSONArray(response.body))
        }.getOrElse { return }

        // An empty match list still writes an empty string, which clears the local selection.
        writeSelectionCache(preferences, selectionKey, selectedIndices)
    }

    private fun writeSelectionCache(
        preferences: SharedPreferences,
        key: String,
        indices: List<Int>,
    ) {
        // Raised while this object writes the cache itself, so a selection loaded from the server
        // is not treated as a user change and pushed straight back. A write off the main thread has
        // its change callbacks posted to the main thread, where they would run after the flag is
        // lowered, so such a write is made on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-runs this same method on the main thread and returns, so the write happens only
            // there.
            Handler(Looper.getMainLooper()).post { writeSelectionCache(preferences, key, indices) }
            return
        }
        suppressSelectionListener.set(true)
        try {
            preferences.edit {
                // Stored as sorted, de-duplicated, comma-separated indices: [5, 2, 5] becomes
                // "2,5".
                putString(key, indices.distinct().sorted().joinToString(","))
            }
        } finally {
            suppressSelectionListener.set(false)
        }
    }

    private fun pushSnapshotSelection(context: Context, snapshot: SubtitleCueSnapshot) {
        val studyContext = contextFor(context, snapshot.primaryFingerprint) ?: return
        val accessToken = accessToken(context) ?: return
        // An empty or missing value splits to a single "", which toIntOrNull drops. Non-numbers
        // and indices outside the current cue list are also dropped.
        val selectedIndices = (
            context.getSharedPreferences("subtitle_overlay", Context.MODE_PRIVATE)
                .getString(SELECTION_KEY_PREFIX + snapshot.primaryFingerprint, "") ?: ""
            )
            .split(',')
            .mapNotNull { it.toIntOrNull() }
            .filter { it in snapshot.primaryCues.indices }
            .distinct()
            .sorted()

        // The remote selection is replaced as a whole: every row for the video is deleted first,
        // so an empty selection leaves no rows.
        request(
            method = "DELETE",
            path = "/rest/v1/study_saved_cues?video_id=eq.${encode(studyContext.videoId)}",
            accessToken = accessToken,
        ).ensureSuccess()

        if (selectedIndices.isEmpty()) return

        val rows = JSONArray()
        selectedIndices.forEach { selectedIndex ->
            val cue = snapshot.primaryCues[selectedIndex]
            val secondaryText = overlappingSecondaryText(cue, snapshot.secondaryCues)
            rows.put(
                JSONObject()
                    .put("video_id", studyContext.videoId)
                    .put("cue_start_ms", cue.startMs)
                    .put("cue_end_ms", max(cue.startMs + 1, cue.endMs))
                    .put("source_track_id", studyContext.trackId)
                    .put("source_text", cue.text)
                    .put("secondary_text", secondaryText)
                    .apply {
                        // A secondary track id is only set when overlapping text was found and the
                        // snapshot has an id. Otherwise the field is sent as JSON null.
                        if (secondaryText.isNotBlank() && snapshot.secondaryTrackId.isNotBlank()) {
                            put("secondary_track_id", snapshot.secondaryTrackId)
                        } else {
                            put("secondary_track_id", JSONObject.NULL)
                        }
                    },
            )
        }
        // return=minimal asks the server not to send the inserted rows back.
        request(
            method = "POST",
            path = "/rest/v1/study_saved_cues",
            accessToken = accessToken,
            body = rows.toString(),
            prefer = "return=minimal",
        ).ensureSuccess()
    }

    /**
     * Overlap is strict: for a primary cue at 1000 to 2000, a secondary cue at 2000 to 2500 is
     * left out, while 1500 to 2500 is kept. Each cue's text has its whitespace collapsed before
     * duplicates are removed and the rest joined with newlines.
     */
    private fun overlappingSecondaryText(primaryCue: SubtitleCue, secondaryCues: List<SubtitleCue>): String =
        secondaryCues.asSequence()
            .filter { it.startMs < primaryCue.endMs && it.endMs > primaryCue.startMs }
            .map { it.text.replace(Regex("\\s+"), " ").trim() }
            .filter(NonEmptyTextFilter)
            .distinct()
            .joinToString("\n")

    /**
     * Maps each remote row to one cue index. An exact start and end match wins at once. Otherwise
     * the cue with the smallest summed delta is chosen, provided its start is within 600 ms and
     * its end within 1200 ms; on a tie the earlier cue stays. For a row at 1000 to 3000, a cue at
     * 900 to 3100 (score 200) beats one at 1400 to 3500 (score 900). Rows with no match are
     * dropped, and rows mapping to the same cue count once.
     */
    private fun matchRemoteRows(cues: List<SubtitleCue>, rows: JSONArray): List<Int> {
        val indices = linkedSetOf<Int>()
        for (rowIndex in 0 until rows.length()) {
            val row = rows.optJSONObject(rowIndex) ?: continue
            val startMs = row.optLong("cue_start_ms", -1L)
            val endMs = row.optLong("cue_end_ms", -1L)
            // A missing field reads as -1, so the row is skipped.
            if (startMs < 0L || endMs <= startMs) continue

            var bestIndex = -1
            var bestScore = Long.MAX_VALUE
            for (cueIndex in cues.indices) {
                val cue = cues[cueIndex]
                val startDelta = abs(cue.startMs - startMs)
                val endDelta = abs(cue.endMs - endMs)
                val exactMatch = startDelta == 0L && endDelta == 0L
                if (exactMatch) {
                    bestIndex = cueIndex
                    break
                }

                val score = startDelta + endDelta
                val withinTolerance = startDelta <= 600L && endDelta <= 1_200L
                if (withinTolerance && score < bestScore) {
                    bestIndex = cueIndex
                    bestScore = score
                }
            }
            if (bestIndex >= 0) indices += bestIndex
        }
        return indices.toList().sorted()
    }

    private fun contextFor(context: Context, listId: String): StudyContext? {
        val preferences = context.getSharedPreferences(CONTEXT_PREFS, Context.MODE_PRIVATE)
        val videoId = preferences.getString(VIDEO_KEY_PREFIX + listId, "").orEmpty()
        val trackId = preferences.getString(TRACK_KEY_PREFIX + listId, "").orEmpty()
        // Both ids are required; if either is blank, there is no context.
        return if (videoId.isBlank() || trackId.isBlank()) null else StudyContext(videoId, trackId)
    }

    /**
     * A blank stored token is treated as no token.
     */
    private fun accessToken(context: Context): String? =
        context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE)
            .getString(AUTH_ACCESS_TOKEN, null)
            ?.takeIf { it.isNotBlank() }

    private fun request(
        method: String,
        path: String,
        accessToken: String,
        body: String? = null,
        prefer: String? = null,
    ): HttpResponse {
        val connection = (URL(CustomerBackendConfig.SUPABASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("apikey", CustomerBackendConfig.SUPABASE_PUBLISHABLE_KEY)
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json, text/plain, */*")
            if (!prefer.isNullOrBlank()) setRequestProperty("Prefer", prefer)
        }
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written as UTF-8 JSON only when one is given, so GET and DELETE send
                // no body.
                connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(body) }
            }
            val status = connection.responseCode
            // Non-2xx statuses are read from the error stream, which may be null and then gives an
            // empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            HttpResponse(status, text)
        } finally {
            // Runs whether reading succeeds or throws, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun HttpResponse.ensureSuccess() {
        if (status !in 200..299) {
            // Throwing here aborts the rest of the caller; hydrateSnapshot's and the listener's
            // runCatching absorb it.
            throw IllegalStateException("Study sync failed (HTTP $status).")
        }
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

    private fun fingerprint(cues: List<SubtitleCue>): String {
        val raw = buildString {
            cues.forEach {
                append(it.startMs)
                append('\u0001')
                append(it.endMs)
                append('\u0001')
                append(it.text)
                append('\u0002')
            }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(StandardCharsets.UTF_8))
        // Keeps the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters, masking
        // each byte to 0..255 first.
        return digest.take(12).joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }

    private data class StudyContext(
        val videoId: String,
        val trackId: String,
    )

    private data class HttpResponse(
        val status: Int,
        val body: String,
    )
}
