package com.sun.subtitleoverlay.study

/**
 * Options are empty for recall questions; answer is one of the options otherwise.
 */
data class StudyAiQuestion(
    val kind: String,
    val prompt: String,
    val options: List<String>,
    val answer: String,
    val explanation: String
)
