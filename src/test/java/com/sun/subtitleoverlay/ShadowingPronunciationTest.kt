/*
 * Checks ShadowingPronunciation, which turns the ARPAbet phonemes stored on subtitle words into a
 * guide written in Korean Hangul or Nepali Devanagari. Each word renders to parts with an
 * emphasized flag, and per-locale readings, spoken phonemes and sentence stress decide the text
 * and emphasis. Words that cannot be rendered fall back to their source text marked symbolic, and
 * plainText joins the words in brackets with a slash at each chunk end. These tests run as plain
 * JUnit without a host runner.
 */
package com.sun.subtitleoverlay

import com.sun.subtitleoverlay.shadowing.PronunciationPart
import com.sun.subtitleoverlay.shadowing.ShadowingChunkData
import com.sun.subtitleoverlay.shadowing.ShadowingCueData
import com.sun.subtitleoverlay.shadowing.ShadowingPronunciation
import com.sun.subtitleoverlay.shadowing.ShadowingSyllableData
import com.sun.subtitleoverlay.shadowing.ShadowingWordData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShadowingPronunciationTest {
    /**
     * Two syllables; the second carries 1 and is the one shown as the emphasized part.
     */
    private val hello = ShadowingWordData("Hello", listOf("HH", "AH0", "L", "OW1"),
        listOf(ShadowingSyllableData(listOf("HH", "AH0"), 0), ShadowingSyllableData(listOf("L", "OW1"), 1)))
    /**
     * No syllable data, so the word is rendered from its phonemes alone.
     */
    private val no = ShadowingWordData("no", listOf("N", "OW1"), emptyList())

    private fun word(source: String, vararg phonemes: String) = ShadowingWordData(source, phonemes.toList(), emptyList())

    @Test
    fun koreanGuideUsesOverridesRendersPhonemesAndBreaksAtChunkEnds() {
        // The chunks cover word indices 0–1 and 2–3, which puts the slash after "no.".
        val cue = ShadowingCueData("Hello, no. The cat!", listOf(hello, no, word("The", "DH", "AH1"), word("cat!", "K", "AE1", "T")),
            chunks = listOf(ShadowingChunkData(0, 1, "Hello, no."), ShadowingChunkData(2, 3, "The cat!")))
        val guide = ShadowingPronunciation.guide(cue)!!
        // With no locale given, the guide is Korean.
        assertEquals("ko", guide.locale)
        assertEquals(listOf(PronunciationPart("헐"), PronunciationPart("로우", emphasized = true)), guide.words[0].parts)
        // "The" renders as a single part that is not emphasized, even though its vowel carries
        // stress 1.
        assertEquals(listOf(PronunciationPart("더")), guide.words[3].parts)
        // A coda consonant after an epenthetic syllable gets its own syllable too.
        assertEquals("데스크", ShadowingPronunciation.renderWord(word("desk", "D", "EH1", "S", "K"), "ko").parts.single().text)
        // A slash appears at the chunk end; an empty cue gives empty text and no guide at all.
        assertEquals("[헐로우 노우 / 더 캗]", ShadowingPronunciation.plainText(cue))
        assertEquals("", ShadowingPronunciation.plainText(ShadowingCueData("", emptyList())))
        assertNull(ShadowingPronunciation.guide(ShadowingCueData("", emptyList())))
    }

    @Test
    fun readingsSpokenFormsAndSentenceStressDecideTextAndEmphasis() {
        val reading = hello.copy(readings = mapOf("ko" to " 하이 ", "ne" to "हाइ"))
        // The "ko" reading is used for "ko-KR" after trimming, and it keeps the emphasis of the
        // stressed syllable.
        assertEquals(listOf(PronunciationPart("하이", emphasized = true)), ShadowingPronunciation.renderWord(reading, "ko-KR").parts)
        assertEquals("हाइ", ShadowingPronunciation.renderWord(reading, "ne").parts.single().text)
        // Spoken phonemes that differ from the dictionary's skip the lexical override.
        val reduced = word("want", "W", "AA1", "N", "T").copy(spokenPhonemes = listOf("W", "AA1", "N"))
        assertEquals(listOf(PronunciationPart("완", emphasized = true)), ShadowingPronunciation.renderWord(reduced, "ko").parts)
        assertEquals(listOf(PronunciationPart("원", emphasized = true)), ShadowingPronunciation.renderWord(word("want", "W", "AA1", "N", "T"), "ko").parts)
        val unstressed = hello.copy(sentenceStress = "Unstressed")
        // Sentence stress is matched case-insensitively; "Unstressed" removes emphasis even from
        // the stressed syllable.
        assertEquals(listOf(false, false), ShadowingPronunciation.renderWord(unstressed, "ko").parts.map { it.emphasized })
        val primary = word("the", "DH", "AH0").copy(sentenceStress = "primary")
        // "primary" emphasizes a word whose only vowel is unstressed.
        assertEquals(listOf(true), ShadowingPronunciation.renderWord(primary, "ko").parts.map { it.emphasized })
    }

    @Test
    fun nepaliRendersDevanagariAndOtherCasesFallBackToTheSource() {
        // The region in "ne-NP" is ignored, and the Devanagari text follows the same bracket
        // format.
        assertEquals("[हलोउ नो]", ShadowingPronunciation.plainText(ShadowingCueData("Hello no", listOf(hello, no)), "ne-NP"))
        assertEquals("सि\u094dट", ShadowingPronunciation.renderWord(word("sit", "S", "IH1", "T"), "ne").parts.joinToString("") { it.text })
        val symbolic = listOf(PronunciationPart("Hello", symbolic = true))
        // Unsupported locale: the source word is returned as a symbolic part.
        assertEquals(symbolic, ShadowingPronunciation.renderWord(hello, "en").parts)
        // A word without phonemes falls back to its source.
        assertEquals(symbolic, ShadowingPronunciation.renderWord(word("Hello"), "ko").parts)
        // A phoneme the renderer does not handle makes the whole word fall back to its source.
        assertEquals(listOf(PronunciationPart("Hmm", symbolic = true)), ShadowingPronunciation.renderWord(word("Hmm", "HH", "MM"), "ko").parts)
        assertEquals(listOf(PronunciationPart("xyz", symbolic = true)), ShadowingPronunciation.renderWord(word("xyz", "X", "IY1"), "ko").parts)
    }
}
