/*
 * Turns each word of a subtitle cue into a pronunciation guide written in Hangul (locale prefix
 * "ko") or Devanagari (prefix "ne"). guide runs renderWord over every word and inserts "/" marker
 * words at chunk ends, and plainText flattens that guide into one bracketed string. renderWord
 * tries readings in a fixed order: a stored reading for the locale, then a whole-word override
 * table, then per-syllable rendering of ARPAbet phones. Any step that cannot produce text makes
 * the word fall back to a symbolic part that holds its source text. All tables are read-only maps
 * shared by every call.
 */
package com.sun.subtitleoverlay.shadowing

import java.util.Locale

object ShadowingPronunciation {
    fun guide(cue: ShadowingCueData, locale: String = "ko"): PronunciationGuide? {
        // With no words there is no guide, so plainText returns "" for such a cue.
        if (cue.words.isEmpty()) return null

        // Chunk endWord values are treated as word indexes where a "/" marker follows.
        val sentenceBreaks = cue.chunks.map { it.endWord }.toSet()
        val words = buildList {
            cue.words.forEachIndexed { wordIndex, word ->
                add(renderWord(word, locale))
                // A break at the last word is skipped. With 3 words and chunks ending at 1 and 2,
                // only one "/" is added, after word 1.
                if (wordIndex < cue.words.lastIndex && wordIndex in sentenceBreaks) {
                    add(
                        PronunciationWord(
                            source = "/",
                            parts = listOf(PronunciationPart(text = "/"))
                        )
                    )
                }
            }
        }

        return PronunciationGuide(
            locale = locale,
            source = cue.source,
            words = words
        )
    }

    fun plainText(cue: ShadowingCueData, locale: String = "ko"): String {
        // Each word's parts are concatenated and the words are joined by spaces inside brackets,
        // so a marker shows up as a lone "/". A null guide gives "".
        return guide(cue, locale)?.words?.joinToString(
            separator = " ",
            prefix = "[",
            postfix = "]"
        ) { word ->
            word.parts.joinToString("") { it.text }
        } ?: ""
    }

    /**
     * Returns from the first strategy that yields text: stored reading, then lexical override,
     * then phone-based syllables; otherwise fallbackWord.
     */
    fun renderWord(word: ShadowingWordData, locale: String): PronunciationWord {
        val source = word.source.trim()
        val normalizedLocale = locale.lowercase(Locale.ROOT)
        // A blank source gives a symbolic part with empty text.
        if (source.isBlank()) return fallbackWord(source)

        // A stored reading becomes one part with stress 1, so its emphasis depends only on
        // sentenceStress and the function-word list.
        directReading(word, normalizedLocale).takeIf { it.isNotBlank() }?.let { reading ->
            return PronunciationWord(
                source = source,
                parts = listOf(
                    PronunciationPart(
                        text = reading,
                        emphasized = word.shouldEmphasize(stress = 1)
                    )
                )
            )
        }

        val syllables = word.normalizedSyllables()
        if (syllables.isEmpty()) return fallbackWord(source)

        // Locales other than ko or ne return a symbolic word here, after directReading has already
        // found nothing for them.
        val overrides = when {
            normalizedLocale.startsWith("ko") -> koreanOverrides
            normalizedLocale.startsWith("ne") -> nepaliOverrides
            else -> return fallbackWord(source)
        }
        // The override is used only when the spoken phones match the dictionary phones (or none
        // were recorded), and only if its part count equals the syllable count. For example,
        // "wanted" needs exactly two syllables.
        val lexicalOverride = overrides[source.normalizeSource()]
            ?.takeIf {
                word.spokenPhonemes.isEmpty() || word.spokenPhonemes == word.phonemes
            }
            ?.takeIf { it.size == syllables.size }

        if (lexicalOverride != null) {
            return PronunciationWord(
                source = source,
                parts = syllables.mapIndexed { index, syllable ->
                    PronunciationPart(
                        text = lexicalOverride[index],
                        emphasized = word.shouldEmphasize(syllable.stress)
                    )
                }
            )
        }

        // The return inside this inline lambda leaves renderWord, so one blank syllable turns the
        // whole word symbolic.
        val parts = syllables.map { syllable ->
            val reading = when {
                normalizedLocale.startsWith("ko") -> renderKoreanSyllable(syllable.phonemes)
                else -> renderNepaliSyllable(syllable.phonemes)
            }
            if (reading.isBlank()) return fallbackWord(source)
            PronunciationPart(
                text = reading,
                emphasized = word.shouldEmphasize(syllable.stress)
            )
        }
        return PronunciationWord(source = source, parts = parts)
    }

    /**
     * The locale arrives already lowercased, and its prefix picks the readings key.
     */
    private fun directReading(word: ShadowingWordData, locale: String): String {
        val key = when {
            locale.startsWith("ne") -> "ne"
            locale.startsWith("ko") -> "ko"
            else -> return ""
        }
        return word.readings[key]?.trim().orEmpty()
    }

    /**
     * Spoken syllables take priority, then spoken phones, then dictionary syllables, then
     * dictionary phones. A bare phone list becomes a single syllable.
     */
    private fun ShadowingWordData.normalizedSyllables(): List<ShadowingSyllableData> {
        if (spokenSyllables.isNotEmpty()) return spokenSyllables
        if (spokenPhonemes.isNotEmpty()) {
            return listOf(ShadowingSyllableData(spokenPhonemes, primaryStress(spokenPhonemes)))
        }
        if (syllables.isNotEmpty()) return syllables
        if (phonemes.isEmpty()) return emptyList()
        return listOf(ShadowingSyllableData(phonemes, primaryStress(phonemes)))
    }

    private fun primaryStress(phones: List<String>): Int {
        // Takes the first phone that ends in a digit, not the highest one. For
        // ["HH","AH0","L","OW1"] the result is 0.
        return phones.firstNotNullOfOrNull { it.lastOrNull()?.digitToIntOrNull() } ?: 0
    }

    private fun ShadowingWordData.shouldEmphasize(stress: Int): Boolean {
        // A recognized sentenceStress value decides emphasis outright. Otherwise a stressed
        // syllable is emphasized unless the word is a function word.
        return when (sentenceStress.lowercase(Locale.ROOT)) {
            "primary", "secondary" -> true
            "unstressed", "neutral" -> false
            else -> stress > 0 && source.normalizeSource() !in functionWords
        }
    }

    /**
     * Curly apostrophes become straight ones and surrounding non-letters are trimmed, so "Don’t!"
     * becomes "don't".
     */
    private fun String.normalizeSource(): String {
        return lowercase(Locale.ROOT)
            .replace('\u2019', '\'')
            .replace('\u2018', '\'')
            .trim { !it.isLetter() && it != '\'' }
    }

    /**
     * Splits around the first vowel. For example, ["S","P","IY1","K"] gives onset [S,P], vowel IY
     * and coda [K]. It returns null when there is no vowel.
     */
    private fun splitPhones(phones: List<String>): SplitPhones? {
        val stripped = phones.map { it.basePhone() }
        // Vowels are looked up in both tables, so diphthongs such as AW are found through
        // nepaliVowels. Any later vowel lands in the coda, where both renderers reject it.
        val vowelIndex = stripped.indexOfFirst { it in koreanVowels || it in nepaliVowels }
        if (vowelIndex < 0) return null
        return SplitPhones(
            onset = stripped.take(vowelIndex),
            vowel = stripped[vowelIndex],
            coda = stripped.drop(vowelIndex + 1)
        )
    }

    // Drops the trailing stress digits of an ARPAbet phone.
    private fun String.basePhone(): String {
        return uppercase(Locale.ROOT).replace(Regex("\\d+$"), "")
    }

    /**
     * The last onset consonant (or a W/Y glide) joins the vowel. Earlier onset phones become their
     * own epenthetic syllables before it.
     */
    private fun renderKoreanSyllable(phones: List<String>): String {
        val split = splitPhones(phones) ?: return ""
        val onset = split.onset.toMutableList()
        val glide = onset.lastOrNull()

        val initialTexts: List<String>
        val glideNucleus: String

        when (glide) {
            "W" -> {
                if (onset.isNotEmpty()) onset.removeAt(onset.lastIndex)
                // Every leftover onset phone needs an epenthetic syllable, or the syllable is
                // abandoned.
                if (onset.any { it !in koreanEpenthetic }) return ""
                initialTexts = onset.map { koreanEpenthetic.getValue(it) }
                glideNucleus = koreanWGlide(split.vowel)
            }

            "Y" -> {
                if (onset.isNotEmpty()) onset.removeAt(onset.lastIndex)
                if (onset.any { it !in koreanEpenthetic }) return ""
                initialTexts = onset.map { koreanEpenthetic.getValue(it) }
                glideNucleus = koreanYGlide(split.vowel)
            }

            else -> {
                // With no onset consonant, koreanNucleus uses the silent initial.
                val onsetConsonant = onset.lastOrNull()
                if (onsetConsonant != null) onset.removeAt(onset.lastIndex)
                if (onset.any { it !in koreanEpenthetic }) return ""
                initialTexts = onset.map { koreanEpenthetic.getValue(it) }
                glideNucleus = koreanNucleus(onsetConsonant, split.vowel)
            }
        }

        if (glideNucleus.isBlank()) return ""
        // Coda phones are attached left to right. The first one that has a final (batchim) merges
        // into the open last syllable. Any later one gets its epenthetic syllable appended
        // instead, e.g. "T" then "S" gives "...트스" only if "T" could not merge. Once one is
        // appended, no later phone merges into it: "S" then "K" gives "...스크".
        var result = initialTexts.joinToString("") + glideNucleus
        var epentheticAppended = false
        split.coda.forEach { phone ->
            val nextResult = if (epentheticAppended) result else appendKoreanFinal(result, phone)
            if (nextResult == result) {
                // A coda phone with no epenthetic entry, such as a second vowel, makes the whole
                // syllable "".
                result += koreanEpenthetic[phone] ?: return ""
                epentheticAppended = true
            } else {
                result = nextResult
            }
        }
        return result
    }

    private fun koreanNucleus(onsetPhone: String?, vowel: String): String {
        // The initial is looked up before the check below, so an onset missing from
        // koreanInitials, such as NG, yields "".
        val initial = onsetPhone?.let { koreanInitials[it] } ?: KOREAN_SILENCE_INITIAL
        if (onsetPhone != null && onsetPhone !in koreanInitials) return ""

        // Diphthongs produce two characters, and only the first one carries the onset initial.
        return when (vowel) {
            "AW" -> composeHangul(initial, 0) + "\uc6b0"
            "AY" -> composeHangul(initial, 0) + "\uc774"
            "EY" -> composeHangul(initial, 5) + "\uc774"
            "OW" -> composeHangul(initial, 8) + "\uc6b0"
            "OY" -> composeHangul(initial, 8) + "\uc774"
            else -> {
                val medial = koreanVowels[vowel] ?: return ""
                // SH before IY or IH uses the S initial with medial 16 instead of the default
                // table pairing.
                if (onsetPhone == "SH" && vowel in setOf("IY", "IH")) {
                    composeHangul(koreanInitials.getValue("S"), 16)
                } else {
                    composeHangul(initial, medial)
                }
            }
        }
    }

    /**
     * The nucleus always starts with the silent initial. Consonants before W were already turned
     * into epenthetic syllables, so ["K","W","IY"] gives 크 plus the glide syllable. Unlisted
     * vowels return "".
     */
    private fun koreanWGlide(vowel: String): String {
        return when (vowel) {
            "AA" -> composeHangul(KOREAN_SILENCE_INITIAL, 9)
            "AE" -> composeHangul(KOREAN_SILENCE_INITIAL, 10)
            "AH", "AO", "ER", "UH" -> composeHangul(KOREAN_SILENCE_INITIAL, 14)
            "EH" -> composeHangul(KOREAN_SILENCE_INITIAL, 10)
            "IH", "IY" -> composeHangul(KOREAN_SILENCE_INITIAL, 16)
            "UW" -> composeHangul(KOREAN_SILENCE_INITIAL, 13)
            "OW" -> "\uc6cc\uc6b0"
            "EY" -> "\uc6e8\uc774"
            "AY" -> "\uc640\uc774"
            else -> ""
        }
    }

    private fun koreanYGlide(vowel: String): String {
        return when (vowel) {
            "AA" -> composeHangul(KOREAN_SILENCE_INITIAL, 2)
            "AE" -> composeHangul(KOREAN_SILENCE_INITIAL, 3)
            "AH", "ER" -> composeHangul(KOREAN_SILENCE_INITIAL, 6)
            "AO" -> composeHangul(KOREAN_SILENCE_INITIAL, 12)
            "EH" -> composeHangul(KOREAN_SILENCE_INITIAL, 7)
            "IH", "IY" -> composeHangul(KOREAN_SILENCE_INITIAL, 20)
            "UH", "UW" -> composeHangul(KOREAN_SILENCE_INITIAL, 17)
            "OW" -> "\uc694\uc6b0"
            "EY" -> "\uc608\uc774"
            "AY" -> "\uc57c\uc774"
            else -> ""
        }
    }

    // Precomposed Hangul: base + (initial * 21 + medial) * 28 + final.
    private fun composeHangul(initial: Int, medial: Int, final: Int = 0): String {
        // For example, initial 11 with medial 0 gives 0xAC00 + 231 * 28 = 0xAC00 + 6468.
        return (KOREAN_SYLLABLE_BASE + ((initial * 21 + medial) * 28) + final).toChar().toString()
    }

    // Adds a final consonant only when the last syllable has none yet.
    private fun appendKoreanFinal(text: String, phone: String): String {
        // Phones without a final, such as S, return the text unchanged, and renderKoreanSyllable
        // treats that as "append an epenthetic syllable".
        val final = koreanFinals[phone] ?: return text
        if (text.isEmpty()) return text
        val last = text.last()
        val code = last.code
        // A syllable whose offset divides by 28 has no final. Offset 6468 qualifies, and adding
        // final 4 makes it 6472.
        val isEmptySyllable = code in KOREAN_SYLLABLE_BASE..KOREAN_SYLLABLE_END &&
            (code - KOREAN_SYLLABLE_BASE) % 28 == 0
        if (!isEmptySyllable) return text
        // Adding an Int to a Char shifts its code point, which writes the final into the same
        // syllable.
        return text.dropLast(1) + (last + final)
    }

    /**
     * Every onset and coda phone must be a known consonant, so any second vowel makes the syllable
     * "".
     */
    private fun renderNepaliSyllable(phones: List<String>): String {
        val split = splitPhones(phones) ?: return ""
        if (split.onset.any { it !in nepaliConsonants }) return ""
        if (split.coda.any { it !in nepaliConsonants }) return ""
        val vowel = nepaliVowels[split.vowel] ?: return ""

        val head = if (split.onset.isEmpty()) {
            vowel.first
        } else {
            split.onset.joinToString("\u094d") { nepaliConsonants.getValue(it) } + vowel.second
        }
        if (split.coda.isEmpty()) return head
        return head + split.coda.joinToString("") { "\u094d" + nepaliConsonants.getValue(it) }
    }

    /**
     * Marks the part as symbolic so it carries the raw source rather than a reading.
     */
    private fun fallbackWord(source: String): PronunciationWord {
        return PronunciationWord(
            source = source,
            parts = listOf(PronunciationPart(text = source, symbolic = true))
        )
    }

    /**
     * The result of splitPhones: the phones before the first vowel, that vowel, and every phone
     * after it.
     */
    private data class SplitPhones(
        val onset: List<String>,
        val vowel: String,
        val coda: List<String>
    )

    private const val KOREAN_SYLLABLE_BASE = 0xAC00
    /**
     * Last precomposed syllable. appendKoreanFinal only edits characters inside this range.
     */
    private const val KOREAN_SYLLABLE_END = 0xD7A3
    /**
     * Initial index used when a syllable has no onset consonant.
     */
    private const val KOREAN_SILENCE_INITIAL = 11

    /**
     * Compared against the normalized source, and used only when sentenceStress has no recognized
     * value.
     */
    private val functionWords = setOf(
        "i", "you", "he", "she", "it", "we", "they", "me", "him", "her", "us", "them",
        "my", "your", "his", "its", "our", "their", "a", "an", "the", "this", "that",
        "to", "of", "in", "on", "at", "for", "from", "with", "and", "but", "or", "as",
        "do", "does", "did", "don't", "doesn't", "didn't", "am", "is", "are", "was",
        "were", "be", "been", "being", "have", "has", "had", "can", "could", "will",
        "would", "should", "may", "might", "must"
    )

    /**
     * Phone to initial index for composeHangul. NG has no entry, so it cannot start a syllable.
     */
    private val koreanInitials = mapOf(
        "B" to 7, "CH" to 14, "D" to 3, "DH" to 3, "F" to 17, "G" to 0,
        "HH" to 18, "JH" to 12, "K" to 15, "L" to 5, "M" to 6, "N" to 2,
        "P" to 17, "R" to 5, "S" to 9, "SH" to 9, "T" to 16,
        "TH" to 10, "V" to 7, "Z" to 12, "ZH" to 12
    )

    /**
     * Monophthong medial indexes. Diphthongs are handled separately in koreanNucleus and in the
     * glide functions.
     */
    private val koreanVowels = mapOf(
        "AA" to 0, "AE" to 1, "AH" to 4, "AO" to 8, "EH" to 5,
        "ER" to 4, "IH" to 20, "IY" to 20, "UH" to 13, "UW" to 13
    )

    /**
     * Final indexes are added directly to an open syllable's code point.
     */
    private val koreanFinals = mapOf(
        "B" to 17, "D" to 7, "G" to 1, "K" to 1, "L" to 8, "M" to 16,
        "N" to 4, "NG" to 21, "P" to 17, "T" to 7
    )

    /**
     * Used both for onset phones before the nucleus and for coda phones that cannot merge as a
     * final.
     */
    private val koreanEpenthetic = mapOf(
        "B" to "브", "CH" to "치", "D" to "드", "DH" to "드", "F" to "프",
        "G" to "그", "HH" to "흐", "JH" to "지", "K" to "크", "L" to "르",
        "M" to "므", "N" to "느", "NG" to "응", "P" to "프", "R" to "르",
        "S" to "스", "SH" to "시", "T" to "트", "TH" to "쓰", "V" to "브",
        "W" to "우", "Y" to "이", "Z" to "즈", "ZH" to "지"
    )

    /**
     * Consonant letters used for onsets and codas. W and Y are included because Nepali rendering
     * has no glide handling.
     */
    private val nepaliConsonants = mapOf(
        "B" to "ब", "CH" to "च", "D" to "ड", "DH" to "द", "F" to "फ",
        "G" to "ग", "HH" to "ह", "JH" to "ज", "K" to "क", "L" to "ल",
        "M" to "म", "N" to "न", "NG" to "ङ", "P" to "प", "R" to "र",
        "S" to "स", "SH" to "श", "T" to "ट", "TH" to "थ", "V" to "व",
        "W" to "व", "Y" to "य", "Z" to "ज", "ZH" to "ज"
    )

    /**
     * Each pair holds the independent vowel form first and the dependent form second.
     */
    private val nepaliVowels = mapOf(
        "AA" to ("आ" to "ा"), "AE" to ("ऐ" to "ै"), "AH" to ("अ" to ""), "AO" to ("ओ" to "ो"),
        "AW" to ("आउ" to "ाउ"), "AY" to ("आइ" to "ाइ"), "EH" to ("ए" to "े"), "ER" to ("अर" to "र"),
        "EY" to ("एइ" to "ेइ"), "IH" to ("इ" to "ि"), "IY" to ("ई" to "ी"), "OW" to ("ओ" to "ो"),
        "OY" to ("ओइ" to "ोइ"), "UH" to ("उ" to "ु"), "UW" to ("उ" to "ु")
    )

    /**
     * Keys are normalized sources, and each list needs one entry per syllable of the word.
     */
    private val koreanOverrides = mapOf(
        "i" to listOf("아이"),
        "don't" to listOf("돈"),
        "dont" to listOf("돈"),
        "want" to listOf("원"),
        "wants" to listOf("원츠"),
        "wanted" to listOf("원", "티드"),
        "to" to listOf("투"),
        "speaking" to listOf("스피", "킹"),
        "speak" to listOf("스피크"),
        "english" to listOf("잉", "글리시"),
        "the" to listOf("더"),
        "this" to listOf("디스"),
        "that" to listOf("댓"),
        "you" to listOf("유"),
        "your" to listOf("유어"),
        "you're" to listOf("유어"),
        "we" to listOf("위"),
        "they" to listOf("데이"),
        "and" to listOf("앤드"),
        "of" to listOf("어브"),
        "for" to listOf("포"),
        "with" to listOf("위드"),
        "hello" to listOf("헐", "로우"),
        "really" to listOf("리", "얼리"),
        "people" to listOf("피", "플"),
        "girl" to listOf("걸"),
        "girls" to listOf("걸즈")
    )

    /**
     * Follows the same key and length rules as koreanOverrides, but is used for ne locales.
     */
    private val nepaliOverrides = mapOf(
        "i" to listOf("आइ"),
        "don't" to listOf("डोन्ट"),
        "dont" to listOf("डोन्ट"),
        "want" to listOf("वान्ट"),
        "wants" to listOf("वान्ट्स"),
        "wanted" to listOf("वान्", "टिड"),
        "to" to listOf("टु"),
        "speaking" to listOf("स्पी", "किङ"),
        "speak" to listOf("स्पीक"),
        "english" to listOf("इङ", "ग्लिश"),
        "the" to listOf("द"),
        "this" to listOf("दिस"),
        "that" to listOf("दैट"),
        "you" to listOf("यु"),
        "your" to listOf("योर"),
        "you're" to listOf("योर"),
        "we" to listOf("वी"),
        "they" to listOf("देइ"),
        "and" to listOf("एन्ड"),
        "of" to listOf("अभ"),
        "for" to listOf("फोर"),
        "with" to listOf("विद"),
        "hello" to listOf("ह", "लोउ"),
        "really" to listOf("रि", "अली"),
        "people" to listOf("पी", "पल"),
        "girl" to listOf("गर्ल"),
        "girls" to listOf("गर्ल्स")
    )
}
