/*
 * Wraps another match comparator and breaks its ties by ascending start.
 */
package com.sun.subtitleoverlay.study

internal class ThenByStartComparator(
    private val comparator: Comparator<StudyVocabularySuggestions.Match>
) : Comparator<StudyVocabularySuggestions.Match> {
    override fun compare(o1: StudyVocabularySuggestions.Match, o2: StudyVocabularySuggestions.Match): Int {
        val cmp = comparator.compare(o1, o2)
        // Start is consulted only when the wrapped comparator reports equality.
        return if (cmp != 0) cmp else compareValues(o1.start, o2.start)
    }
}
