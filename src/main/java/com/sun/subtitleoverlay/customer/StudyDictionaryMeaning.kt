/*
 * Groups one part of speech with its list of definitions.
 */
package com.sun.subtitleoverlay.customer

data class StudyDictionaryMeaning(
    val partOfSpeech: String,
    val definitions: List<String>,
)
