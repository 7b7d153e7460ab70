/*
 * Builds a three-question study lesson for one sentence through the Gemini generateContent
 * endpoint. generateLesson normalizes its inputs, writes a prompt asking for JSON of a fixed
 * shape, posts it with the API key in a header, and reads either the success body or the error
 * body. The model's JSON is merged with the source, the saved or generated translation and a
 * timestamp. It is then run through StudyAiLessonCodec.decode, so it gets the same filtering and
 * checks as stored lessons. Each call opens and closes its own connection.
 */
package com.sun.subtitleoverlay.study

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * The model name goes into the endpoint path as given.
 */
class StudyAiClient(private val model: String = DEFAULT_MODEL) {

    /**
     * Blocks the calling thread, with an 8 s connect timeout and a 15 s read timeout, and throws
     * rather than returning a partial lesson.
     */
    fun generateLesson(
        apiKey: String,
        sourceText: String,
        targetLanguage: String,
        savedTranslation: String = ""
    ): StudyAiLesson {
        // Runs of whitespace collapse to one space, so "  Hi\n there " becomes "Hi there"; a blank
        // sentence fails before any request is sent.
        val normalizedSource = sourceText.replace(Regex("\\s+"), " ").trim()
        require(normalizedSource.isNotEmpty()) { "The saved sentence is empty." }
        val normalizedTargetLanguage = targetLanguage.trim()
        require(normalizedTargetLanguage.isNotEmpty()) { "Choose a translation language." }
        // A blank saved translation selects the "translate it naturally" branch of the prompt.
        val normalizedSavedTranslation = savedTranslation.replace(Regex("\\s+"), " ").trim()

        val prompt = """
            You are creating a short language-learning exercise from one sentence.
            Source sentence: "${normalizedSource}"
            ${if (normalizedSavedTranslation.isBlank()) {
                "Translate it naturally into ${normalizedTargetLanguage}."
            } else {
                "The learner already saved this ${normalizedTargetLanguage} translation: \"${normalizedSavedTranslation}\". Use that exact translation as the lesson translation and build the quiz around it."
            }}

            Return JSON only with this exact shape:
            {
              "translation": "natural ${normalizedTargetLanguage} translation",
              "questions": [
                {
                  "kind": "meaning",
                  "prompt": "A question testing the meaning of the sentence",
                  "options": ["four", "distinct", "answer", "choices"],
                  "answer": "one exact option",
                  "explanation": "short explanation in ${normalizedTargetLanguage}"
                },
                {
                  "kind": "blank",
                  "prompt": "The English sentence with one useful word or phrase replaced by ____",
                  "options": ["four", "distinct", "answer", "choices"],
                  "answer": "one exact option",
                  "explanation": "short explanation in ${normalizedTargetLanguage}"
                },
                {
                  "kind": "recall",
                  "prompt": "Show the ${normalizedTargetLanguage} meaning and ask the learner to recall the original English sentence",
                  "options": [],
                  "answer": "${normalizedSource}",
                  "explanation": "one concise memory tip in ${normalizedTargetLanguage}"
                }
              ]
            }
            Make distractors plausible but never ambiguous. Do not add facts that are not present in the sentence.
        """.trimIndent()
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject()
                .put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
            .put("generationConfig", JSONObject()
                .put("temperature", 0.35)
                .put("maxOutputTokens", 1200)
                .put("responseMimeType", "application/json"))
            .toString()
        val connection = URL("https://generativelanguage.googleapis.com/v1beta/models/${model}:generateContent")
            .openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("x-goog-api-key", apiKey)
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            // Non-2xx replies are read from errorStream, which may be null; orEmpty turns that
            // into an empty string.
            val responseText = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (responseCode !in 200..299) {
                // An empty or non-JSON body makes runCatching yield null, so a 503 with no body
                // reports "Gemini request failed (503).".
                val detail = runCatching {
                    JSONObject(responseText).optJSONObject("error")?.optString("message")
                }.getOrNull()
                throw IllegalStateException(detail.takeUnless { it.isNullOrBlank() }
                    ?: "Gemini request failed (${responseCode}).")
            }
            // Only the first part of the first candidate is read; if any level is missing, the
            // result is an empty string.
            val generatedText = JSONObject(responseText).optJSONArray("candidates")
                ?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
                ?.optJSONObject(0)?.optString("text")?.trim().orEmpty()
            require(generatedText.isNotEmpty()) { "Gemini returned an empty lesson." }
            val generated = JSONObject(generatedText)
            // Rebuilding the lesson and decoding it drops malformed questions and rejects a lesson
            // with none left.
            StudyAiLessonCodec.decode(JSONObject()
                .put("sourceText", normalizedSource)
                .put("translation", normalizedSavedTranslation.ifBlank {
                    // This runs only when no translation was saved, so a reply without
                    // "translation" throws JSONException only in that case.
                    generated.getString("translation")
                })
                .put("questions", generated.getJSONArray("questions"))
                .put("generatedAt", System.currentTimeMillis()).toString())
        } finally {
            // Runs after success or after any exception.
            connection.disconnect()
        }
    }

    companion object {
        const val DEFAULT_MODEL = "gemini-3.5-flash-lite"
    }
}
