package com.sun.subtitleoverlay.study

data class StudyVocabularyCandidate(
    val text: String,
    val normalized: String,
    val kind: Kind,
) {
    enum class Kind { EXPRESSION, WORD }
}
