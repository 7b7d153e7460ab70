/*
 * Converts lessons to and from JSON strings, and decode also validates model output. decode is
 * lenient per question but strict per lesson. Bad questions are skipped, while a missing or empty
 * sentence or translation, or no surviving question, throws.
 */
package com.sun.subtitleoverlay.study

import org.json.JSONArray
import org.json.JSONObject

object StudyAiLessonCodec {
    /**
     * Writes each question's five fields under the same keys that decode reads.
     */
    fun encode(lesson: StudyAiLesson): String {
        val questions = JSONArray()
        lesson.questions.forEach { question ->
            questions.put(JSONObject()
                .put("kind", question.kind)
                .put("prompt", question.prompt)
                .put("options", JSONArray(question.options))
                .put("answer", question.answer)
                .put("explanation", question.explanation))
        }
        return JSONObject()
            .put("sourceText", lesson.sourceText)
            .put("translation", lesson.translation)
            .put("generatedAt", lesson.generatedAt)
            .put("questions", questions)
            .toString()
    }

    fun decode(raw: String): StudyAiLesson {
        val json = JSONObject(raw)
        val questionsJson = json.optJSONArray("questions") ?: JSONArray()
        val questions = buildList {
            for (index in 0 until questionsJson.length()) {
                // Entries that are not objects are skipped instead of failing the whole lesson.
                val item = questionsJson.optJSONObject(index) ?: continue
                val optionsJson = item.optJSONArray("options") ?: JSONArray()
                val options = buildList {
                    for (optionIndex in 0 until optionsJson.length()) {
                        // Options are trimmed and blank ones dropped, so [" A ", ""] yields ["A"].
                        val option = optionsJson.optString(optionIndex).trim()
                        if (option.isNotEmpty()) add(option)
                    }
                }
                val prompt = item.optString("prompt").trim()
                val answer = item.optString("answer").trim()
                // A question needs both a prompt and an answer after trimming; otherwise it is
                // dropped.
                if (prompt.isEmpty() || answer.isEmpty()) continue
                // kind defaults to "recall" when it is missing or blank, and a missing explanation
                // becomes an empty string.
                add(StudyAiQuestion(
                    kind = item.optString("kind", "recall").trim().ifEmpty { "recall" },
                    prompt = prompt,
                    options = options,
                    answer = answer,
                    explanation = item.optString("explanation").trim()
                ))
            }
        }
        // getString throws if sourceText or translation is absent; a missing generatedAt becomes
        // 0.
        return StudyAiLesson(
            sourceText = json.getString("sourceText").trim(),
            translation = json.getString("translation").trim(),
            questions = questions,
            generatedAt = json.optLong("generatedAt", 0L)
        ).also {
            require(it.sourceText.isNotEmpty()) { "AI lesson has no source sentence." }
            require(it.translation.isNotEmpty()) { "AI lesson has no translation." }
            require(it.questions.isNotEmpty()) { "AI lesson has no quiz questions." }
        }
    }
}
