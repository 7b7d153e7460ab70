/*
 * Pairs one extracted vocabulary term with the subtitle cue whose text yielded it.
 */
package com.sun.subtitleoverlay.study

import com.sun.subtitleoverlay.subtitle.SubtitleCue

data class SavedVocabularyCandidate(
    val term: StudyVocabularyCandidate,
    val cue: SubtitleCue,
)
