package com.sun.subtitleoverlay.customer

/**
 * Source defaults to "Dictionary" when the caller names none.
 */
data class StudyDictionaryEntry(
    val word: String,
    val phonetic: String,
    val meanings: List<StudyDictionaryMeaning>,
    val source: String = "Dictionary",
)
