/*
 * Describes one looked-up term with its pronunciation and grouped meanings.
 */
package com.sun.subtitleoverlay.customer

data class StudyDictionaryEntry(
    val term: String,
    val phonetic: String,
    val meanings: List<StudyDictionaryMeaning>,
    val sourceName: String = "Dictionary",
)
