/*
 * Checks the vocabulary PDF writer and the AI lesson JSON codec under HostRunner. The PDF output
 * is read back as text, one line per drawn string with a page marker line before each page, so the
 * tests compare drawn content and page breaks. The codec tests round-trip a lesson and check that
 * decode trims fields, drops questions it cannot ask and refuses lessons that have no translation
 * or no questions.
 */
package com.sun.subtitleoverlay

import com.sun.subtitleoverlay.customer.StudyVocabularyItem
import com.sun.subtitleoverlay.study.StudyAiLesson
import com.sun.subtitleoverlay.study.StudyAiLessonCodec
import com.sun.subtitleoverlay.study.StudyAiQuestion
import com.sun.subtitleoverlay.study.VocabularyPdf
import java.io.ByteArrayOutputStream
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import subtitlestubs.HostRunner

@RunWith(HostRunner::class)
class StudyToolsTest {
    /**
     * The normalized form defaults to the lowercased word; the id, video, track and times are
     * fixed.
     */
    private fun item(word: String, normalized: String = word.lowercase(), sentence: String = "") =
        StudyVocabularyItem("1", normalized, word, sentence, "video-1", "track-en", 0L, 1_000L)

    @Test
    fun vocabularyPdfHoldsEachWordWithItsMeaningsAndSourceOnNumberedPages() {
        val output = ByteArrayOutputStream()
        // Meanings are keyed by normalized word; "run" has none, so only its word is drawn, and
        // only "Gave up" gets a dictionary form line because its forms differ.
        VocabularyPdf.write(
            listOf(item("Gave up", "give up", "He gave up."), item("run")),
            mapOf("give up" to listOf("verb: to stop trying")),
            output,
        )
        assertEquals(
            listOf("--- page 1 ---", "Saved words & expressions", "2 saved", "Gave up", "Dictionary form: give up",
                "verb: to stop trying", "Source: He gave up.", "run", "Subtitle Companion · 1"),
            output.toString("UTF-8").lines().dropLast(1),
        )
    }

    @Test
    fun vocabularyPdfBreaksLongListsOntoNewPagesAndRefusesAnEmptyList() {
        val output = ByteArrayOutputStream()
        VocabularyPdf.write((1..40).map { item("word$it", sentence = "Sentence $it.") }, emptyMap(), output)
        val text = output.toString("UTF-8")
        // Splitting on the page markers leaves text before the first marker, which drop(1)
        // discards.
        val pages = text.split(Regex("--- page \\d+ ---\n")).drop(1)
        assertTrue(pages.size > 1)
        // Every page ends with the footer numbered from 1.
        pages.forEachIndexed { index, page -> assertTrue(page.trimEnd().endsWith("Subtitle Companion · ${index + 1}")) }
        // All 40 words appear once and in order, so none is lost at a page break.
        assertEquals((1..40).map { "word$it" }, text.lines().filter { it.matches(Regex("word\\d+")) })
        assertEquals("Save at least one word or expression first.",
            assertThrows(IllegalArgumentException::class.java) { VocabularyPdf.write(emptyList(), emptyMap(), ByteArrayOutputStream()) }.message)
    }

    @Test
    fun aiLessonCodecRoundTripsAndDecodeDropsOrRefusesWhatCannotBeAsked() {
        val lesson = StudyAiLesson("I want to go.", "가고 싶어.", listOf(
            StudyAiQuestion("blank", "I ____ to go.", listOf("want", "went"), "want", "desire"),
            StudyAiQuestion("recall", "가고 싶어.", emptyList(), "I want to go.", ""),
        ), 42L)
        // The round trip keeps every field, including an empty explanation and the 42L value.
        assertEquals(lesson, StudyAiLessonCodec.decode(StudyAiLessonCodec.encode(lesson)))

        // The string entry and the question with an empty prompt are dropped, options are trimmed
        // with blank ones removed, a missing or blank kind becomes "recall", and the absent number
        // decodes as 0.
        val decoded = StudyAiLessonCodec.decode("""{"sourceText":" Hi ","translation":" 안녕 ","questions":[
            "text", {"prompt":"","answer":"x"}, {"prompt":"Say it","answer":" Hi ","options":[" a ",""," "]},
            {"kind":" ","prompt":"Again","answer":"Hi"}]}""")
        assertEquals(StudyAiLesson("Hi", "안녕", listOf(
            StudyAiQuestion("recall", "Say it", listOf("a"), "Hi", ""),
            StudyAiQuestion("recall", "Again", emptyList(), "Hi", ""),
        ), 0L), decoded)
        // Its only question has no answer and is dropped, which leaves the lesson without
        // questions.
        assertEquals("AI lesson has no quiz questions.", assertThrows(IllegalArgumentException::class.java) {
            StudyAiLessonCodec.decode("""{"sourceText":"Hi","translation":"안녕","questions":[{"prompt":"Q"}]}""")
        }.message)
        // Both translation and questions are empty, but the translation error is raised.
        assertEquals("AI lesson has no translation.", assertThrows(IllegalArgumentException::class.java) {
            StudyAiLessonCodec.decode("""{"sourceText":"Hi","translation":" ","questions":[]}""")
        }.message)
        // A missing sourceText surfaces as the JSON library's exception, not as an
        // IllegalArgumentException.
        assertThrows(JSONException::class.java) { StudyAiLessonCodec.decode("""{"translation":"안녕"}""") }
    }
}
