/*
 * One saved word plus the sentence, video, track and optional cue times it came from.
 */
package com.sun.subtitleoverlay.customer

data class StudyVocabularyItem(
    val id: String,
    val normalizedWord: String,
    val displayWord: String,
    val sourceSentence: String,
    val videoId: String,
    val sourceTrackId: String,
    val cueStartMs: Long?,
    val cueEndMs: Long?
)
