/*
 * One study lesson: the sentence, its translation, the quiz questions and the creation time in
 * milliseconds.
 */
package com.sun.subtitleoverlay.study

data class StudyAiLesson(
    val sourceText: String,
    val translation: String,
    val questions: List<StudyAiQuestion>,
    val generatedAt: Long
)
