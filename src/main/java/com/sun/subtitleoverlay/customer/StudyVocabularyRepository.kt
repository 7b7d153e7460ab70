/*
 * Saves, lists and removes a signed-in user's study vocabulary through a Supabase REST table, and
 * looks up English definitions from two public dictionary services. Every network call goes
 * through the blocking request helper, and ensureSuccess turns any non-2xx response into an
 * exception carrying the server's message or a fallback text. User input first passes through
 * normalizeTerm, which keeps one to six English tokens and builds the lowercase key used for
 * saving, deleting and lookup. Saving also needs a session from CustomerSubtitleRepository and a
 * video/track pair stored in shared preferences under the list id. If either is missing, the call
 * throws before any request is made.
 */
package com.sun.subtitleoverlay.customer

import android.content.Context
import android.text.Html
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class StudyVocabularyRepository(context: Context) {
    /**
     * Holds the application context rather than the caller's, so the repository does not keep an
     * activity alive.
     */
    private val appContext = context.applicationContext
    private val authRepository = CustomerSubtitleRepository(appContext)

    /**
     * Uses the same text for display and key, so the display form keeps the original casing while
     * the key is lowercased.
     */
    fun saveWord(rawWord: String, cue: SubtitleCue, listId: String): StudyVocabularyItem {
        return saveTerm(rawWord, rawWord, cue, listId)
    }

    fun saveTerm(
        displayTerm: String,
        normalizedTerm: String,
        cue: SubtitleCue,
        listId: String,
    ): StudyVocabularyItem {
        // Throws IllegalArgumentException from require when the text has no English token or more
        // than six.
        val word = normalizeTerm(displayTerm, normalizedTerm)
        val session = authRepository.restoreSession()
            ?: error("Your session has expired. Please sign in again.")
        val context = studyContext(listId)
            ?: error("Load the current subtitle again before saving vocabulary.")
        val now = Instant.now().toString()
        val body = JSONObject()
            .put("normalized_word", word.normalized)
            .put("display_word", word.display)
            .put("video_id", context.videoId)
            .put("source_track_id", context.trackId)
            .put("cue_start_ms", cue.startMs)
            .put("cue_end_ms", cue.endMs.coerceAtLeast(cue.startMs + 1))
            .put("source_sentence", cue.text)
            .put("updated_at", now)
            .toString()

        // on_conflict names the comma-separated (%2C) pair user_id,normalized_word, and
        // merge-duplicates turns the POST into an upsert. Saving the same key again updates the
        // existing row, including updated_at, instead of failing. return=representation makes the
        // server send the stored row back for parsing below.
        val response = request(
            method = "POST",
            url = "$customerSupabaseUrl/rest/v1/study_saved_words?on_conflict=user_id%2Cnormalized_word",
            accessToken = session.accessToken,
            body = body,
            prefer = "resolution=merge-duplicates,return=representation",
            includeApiKey = true,
        )
        ensureSuccess(response, "Unable to save this vocabulary item")
        // The JSONArray constructor throws if the body is not an array; an empty array falls
        // through to the error.
        val row = JSONArray(response.body).optJSONObject(0)
            ?: error("The saved vocabulary item could not be read back.")
        return parseVocabularyItem(row)
            ?: error("The saved vocabulary item could not be read back.")
    }

    /**
     * Returns rows newest first by updated_at, and drops rows whose normalized_word is blank.
     */
    fun savedWords(): List<StudyVocabularyItem> {
        val session = authRepository.restoreSession()
            ?: error("Your session has expired. Please sign in again.")
        // Encodes the column list, turning each comma into %2C.
        val select = encode("id,normalized_word,display_word,source_sentence,video_id,source_track_id,cue_start_ms,cue_end_ms")
        val response = request(
            method = "GET",
            url = "$customerSupabaseUrl/rest/v1/study_saved_words?select=$select&order=updated_at.desc",
            accessToken = session.accessToken,
            includeApiKey = true,
        )
        ensureSuccess(response, "Unable to load your saved vocabulary")
        val rows = JSONArray(response.body)
        return (0 until rows.length()).mapNotNull { index -> parseVocabularyItem(rows.optJSONObject(index)) }
    }

    /**
     * Deletes by the lowercase key, so "Running" and "running" remove the same row; return=minimal
     * means no body is expected.
     */
    fun removeWord(rawWord: String) {
        val word = normalizeTerm(rawWord, rawWord)
        val session = authRepository.restoreSession()
            ?: error("Your session has expired. Please sign in again.")
        val response = request(
            method = "DELETE",
            url = "$customerSupabaseUrl/rest/v1/study_saved_words?normalized_word=eq.${encode(word.normalized)}",
            accessToken = session.accessToken,
            prefer = "return=minimal",
            includeApiKey = true,
        )
        ensureSuccess(response, "Unable to remove this vocabulary item")
    }

    /**
     * Normalizes before choosing a source, so punctuation and casing never decide the single-word
     * versus expression branch.
     */
    fun dictionaryEntry(rawTerm: String): StudyDictionaryEntry {
        val term = normalizeTerm(rawTerm, rawTerm).normalized
        // Expressions try Wiktionary first; single words try the Free Dictionary
        // first, each falling back to the other source.
        return if (term.contains(' ')) {
            wiktionaryEntry(term) ?: freeDictionaryEntry(term)
        } else {
            freeDictionaryEntry(term) ?: wiktionaryEntry(term)
        } ?: error("No dictionary entry was found for \u201c$rawTerm\u201d.")
    }

    /**
     * Tries each spelling candidate in order and returns the first with usable meanings. A 404
     * moves on to the next candidate, but any other failure status throws. That exception also
     * stops the Wiktionary fallback in dictionaryEntry.
     */
    private fun freeDictionaryEntry(rawTerm: String): StudyDictionaryEntry? {
        val candidates = dictionaryCandidates(rawTerm)
        for (candidate in candidates) {
            val response = request(
                method = "GET",
                url = "$DICTIONARY_BASE_URL/${encode(candidate)}",
                includeApiKey = false,
            )
            if (response.status == 404) continue
            ensureSuccess(response, "Dictionary lookup is unavailable")
            // A body that is not a JSON array, or an empty array, skips this candidate rather than
            // failing.
            val entries = runCatching { JSONArray(response.body) }.getOrNull() ?: continue
            val entry = entries.optJSONObject(0) ?: continue
            val meanings = mutableListOf<StudyDictionaryMeaning>()
            val rawMeanings = entry.optJSONArray("meanings") ?: JSONArray()
            // Keeps at most 5 meanings with up to 3 non-blank definitions each, and drops meanings
            // left without definitions.
            for (i in 0 until rawMeanings.length().coerceAtMost(5)) {
                val meaning = rawMeanings.optJSONObject(i) ?: continue
                val definitions = mutableListOf<String>()
                val rawDefinitions = meaning.optJSONArray("definitions") ?: JSONArray()
                for (j in 0 until rawDefinitions.length().coerceAtMost(3)) {
                    val item = rawDefinitions.optJSONObject(j) ?: continue
                    val definition = item.optString("definition").trim()
                    if (definition.isNotBlank()) definitions += definition
                }
                if (definitions.isNotEmpty()) {
                    meanings += StudyDictionaryMeaning(
                        partOfSpeech = meaning.optString("partOfSpeech"),
                        definitions = definitions,
                    )
                }
            }
            if (meanings.isEmpty()) continue
            // Falls back to the first non-blank text in the phonetics array, or an empty string
            // when there is none.
            val phonetic = entry.optString("phonetic").ifBlank {
                val phonetics = entry.optJSONArray("phonetics") ?: JSONArray()
                (0 until phonetics.length())
                    .mapNotNull { index -> phonetics.optJSONObject(index)?.optString("text")?.takeIf(String::isNotBlank) }
                    .firstOrNull()
                    .orEmpty()
            }
            return StudyDictionaryEntry(
                term = entry.optString("word").ifBlank { candidate },
                phonetic = phonetic,
                meanings = meanings,
                sourceName = "Free Dictionary",
            )
        }
        return null
    }

    /**
     * Reads only the English ("en") array, keeping up to 6 entries of 3 definitions each. It
     * returns no phonetic.
     */
    private fun wiktionaryEntry(rawTerm: String): StudyDictionaryEntry? {
        val term = normalizeTerm(rawTerm, rawTerm).normalized
        val response = request(
            method = "GET",
            url = "$WIKTIONARY_BASE_URL/${encode(term)}",
            includeApiKey = false,
        )
        // A 404 returns null so the caller can try the other source; other failure statuses throw.
        if (response.status == 404) return null
        ensureSuccess(response, "Wiktionary lookup is unavailable")
        // A body that cannot be parsed as a JSON object counts as no entry.
        val root = runCatching { JSONObject(response.body) }.getOrNull() ?: return null
        val englishEntries = root.optJSONArray("en") ?: return null
        val meanings = mutableListOf<StudyDictionaryMeaning>()
        for (i in 0 until englishEntries.length().coerceAtMost(6)) {
            val meaning = englishEntries.optJSONObject(i) ?: continue
            val definitions = mutableListOf<String>()
            val rawDefinitions = meaning.optJSONArray("definitions") ?: JSONArray()
            for (j in 0 until rawDefinitions.length().coerceAtMost(3)) {
                val definition = rawDefinitions.optJSONObject(j)?.optString("definition")
                    ?.let(::stripDefinitionHtml)
                    ?.trim()
                if (!definition.isNullOrBlank()) definitions += definition
            }
            if (definitions.isNotEmpty()) {
                meanings += StudyDictionaryMeaning(
                    partOfSpeech = meaning.optString("partOfSpeech"),
                    definitions = definitions,
                )
            }
        }
        if (meanings.isEmpty()) return null
        return StudyDictionaryEntry(
            term = term,
            phonetic = "",
            meanings = meanings,
            sourceName = "Wiktionary",
        )
    }

    /**
     * Renders the HTML to plain text and collapses whitespace, so "a <i>small</i>\n dog" becomes
     * "a small dog".
     */
    private fun stripDefinitionHtml(value: String): String {
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
            .toString()
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Looks up the keys video_<listId> and track_<listId>. A blank list id, or either value
     * missing or blank, gives null, which saveTerm reports as needing the subtitle reloaded.
     */
    private fun studyContext(listId: String): StudyContext? {
        if (listId.isBlank()) return null
        val preferences = appContext.getSharedPreferences(CONTEXT_PREFS, Context.MODE_PRIVATE)
        val videoId = preferences.getString(VIDEO_KEY_PREFIX + listId, "").orEmpty()
        val trackId = preferences.getString(TRACK_KEY_PREFIX + listId, "").orEmpty()
        return if (videoId.isBlank() || trackId.isBlank()) null else StudyContext(videoId, trackId)
    }

    /**
     * Skips null rows and rows without a key. A blank display_word falls back to the key.
     */
    private fun parseVocabularyItem(row: JSONObject?): StudyVocabularyItem? {
        row ?: return null
        val normalized = row.optString("normalized_word").trim()
        if (normalized.isBlank()) return null
        return StudyVocabularyItem(
            id = row.optString("id"),
            normalizedWord = normalized,
            displayWord = row.optString("display_word").ifBlank { normalized },
            sourceSentence = row.optString("source_sentence"),
            videoId = row.optString("video_id"),
            sourceTrackId = row.optString("source_track_id"),
            cueStartMs = row.optLongOrNull("cue_start_ms"),
            cueEndMs = row.optLongOrNull("cue_end_ms"),
        )
    }

    /**
     * optLong alone would return 0 for a missing or JSON-null field, so this keeps "absent" apart
     * from an actual 0.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? {
        return if (has(name) && !isNull(name)) optLong(name) else null
    }

    /**
     * Makes a blocking call. On Android it must run off the main thread, or the platform throws
     * NetworkOnMainThreadException.
     */
    private fun request(
        method: String,
        url: String,
        accessToken: String? = null,
        body: String? = null,
        prefer: String? = null,
        includeApiKey: Boolean,
    ): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")
            connection.setRequestProperty("User-Agent", "SubtitleCompanion-Android/1.0")
            // Only the Supabase calls send the publishable key; the dictionary services never
            // receive it.
            if (includeApiKey) {
                connection.setRequestProperty("apikey", customerSupabasePublishableKey)
            }
            if (!accessToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (!prefer.isNullOrBlank()) {
                connection.setRequestProperty("Prefer", prefer)
            }
            // Writing the body opens the connection, so every header must be set before this
            // block.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; that case yields an empty
            // body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            HttpResponse(
                status = status,
                body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty(),
            )
        } finally {
            // Runs even when connecting or reading throws, so no connection is left open.
            connection.disconnect()
        }
    }

    /**
     * Uses the server's message, title or error field, in that order. An unparsable body gives a
     * fallback such as "Unable to load your saved vocabulary (HTTP 503)."
     */
    private fun ensureSuccess(response: HttpResponse, fallbackMessage: String) {
        if (response.status !in 200..299) {
            val detail = runCatching {
                val root = JSONObject(response.body)
                root.optString("message").ifBlank { root.optString("title") }
                    .ifBlank { root.optString("error") }
            }.getOrDefault("")
            error(detail.ifBlank { "$fallbackMessage (HTTP ${response.status})." })
        }
    }

    private fun encode(value: String): String {
        // URLEncoder encodes a space as "+" and a literal plus as "%2B". Replacing "+" therefore
        // only turns spaces into %20, so "look up" becomes "look%20up" in paths and query values.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
    }

    private data class HttpResponse(
        val status: Int,
        val body: String,
    )

    private data class StudyContext(
        val videoId: String,
        val trackId: String,
    )

    companion object {
        private const val CONTEXT_PREFS = "study_sync_context"
        private const val TRACK_KEY_PREFIX = "track_"
        private const val VIDEO_KEY_PREFIX = "video_"
        private const val DICTIONARY_BASE_URL = "https://api.dictionaryapi.dev/api/v2/entries/en"
        private const val WIKTIONARY_BASE_URL = "https://en.wiktionary.org/api/rest_v1/page/definition"
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 20_000
        /**
         * Matches runs of ASCII letters joined by a straight or curly apostrophe or a hyphen, so
         * "don’t" and "give-up" are each one token.
         */
        private val TERM_TOKEN_REGEX = Regex("[A-Za-z]+(?:['’\\-][A-Za-z]+)*")

        internal fun normalizeWord(rawValue: String): NormalizedStudyWord {
            return normalizeTerm(rawValue, rawValue)
        }

        /**
         * Tokenizes both inputs separately, and each must have 1–6 tokens. For example, "Don’t
         * give-up!" gives display "Don’t give-up" and key "don't give-up". Punctuation and extra
         * spaces are dropped, and the curly apostrophe becomes straight only in the key.
         */
        internal fun normalizeTerm(
            rawValue: String,
            canonicalValue: String = rawValue,
        ): NormalizedStudyWord {
            val rawTokens = TERM_TOKEN_REGEX.findAll(rawValue).map { it.value }.toList()
            val canonicalTokens = TERM_TOKEN_REGEX.findAll(canonicalValue).map { it.value }.toList()
            require(rawTokens.isNotEmpty() && canonicalTokens.isNotEmpty()) {
                "Choose an English word or expression."
            }
            require(rawTokens.size <= 6 && canonicalTokens.size <= 6) {
                "Choose one word or an expression up to 6 words."
            }
            return NormalizedStudyWord(
                display = rawTokens.joinToString(" "),
                normalized = canonicalTokens.joinToString(" ") {
                    it.lowercase(Locale.ROOT).replace('’', '\'')
                },
            )
        }

        /**
         * Returns the word first, then guessed base forms, in a linked set that keeps insertion
         * order and drops duplicates. An expression is returned as the only candidate. For
         * example, "running" yields running, runn, runne, run, and "studies" yields studies,
         * study, studi, studie.
         */
        internal fun dictionaryCandidates(rawWord: String): List<String> {
            val word = normalizeTerm(rawWord, rawWord).normalized
            if (word.contains(' ')) return listOf(word)
            val candidates = linkedSetOf(word)
            fun add(value: String) {
                // Ignores guesses shorter than two letters.
                if (value.length >= 2) candidates.add(value)
            }
            if (word.endsWith("ies") && word.length > 4) add(word.dropLast(3) + "y")
            if (word.endsWith("ing") && word.length > 5) {
                val stem = word.dropLast(3)
                add(stem)
                add(stem + "e")
                // Undoes a doubled final consonant, as in "runn" to "run"; the length check keeps
                // stem.lastIndex - 1 valid.
                if (stem.length > 2 && stem.last() == stem[stem.lastIndex - 1]) add(stem.dropLast(1))
            }
            if (word.endsWith("ed") && word.length > 4) {
                val stem = word.dropLast(2)
                add(stem)
                add(stem + "e")
                if (stem.length > 2 && stem.last() == stem[stem.lastIndex - 1]) add(stem.dropLast(1))
            }
            if (word.endsWith("es") && word.length > 4) add(word.dropLast(2))
            // The length guard keeps short words such as "is" and "gas" from being stripped.
            if (word.endsWith("s") && word.length > 3) add(word.dropLast(1))
            return candidates.toList()
        }
    }
}
