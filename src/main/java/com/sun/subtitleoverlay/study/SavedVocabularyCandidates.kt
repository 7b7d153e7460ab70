/*
 * Turns saved cue indices into vocabulary candidates. It drops duplicate and out-of-range indices,
 * orders the cues by start time and extracts terms from each cue's text. It keeps only the first
 * candidate for each normalized term, so the earliest cue wins.
 */
package com.sun.subtitleoverlay.study

import com.sun.subtitleoverlay.subtitle.SubtitleCue

object SavedVocabularyCandidates {
    fun from(cues: List<SubtitleCue>, indices: List<Int>): List<SavedVocabularyCandidate> =
        indices
            .distinct()
            .filter { it in cues.indices }
            .sortedBy { cues[it].startMs }
            .flatMap { index ->
                val cue = cues[index]
                StudyVocabularySuggestions.extract(cue.text).map { term ->
                    SavedVocabularyCandidate(term = term, cue = cue)
                }
            }
            .distinctBy { it.term.normalized }
}
