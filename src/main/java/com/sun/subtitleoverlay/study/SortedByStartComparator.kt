/*
 * Orders vocabulary suggestion matches by ascending start, treating equal starts as equal.
 */
package com.sun.subtitleoverlay.study

internal class SortedByStartComparator() : Comparator<StudyVocabularySuggestions.Match> {
    override fun compare(o1: StudyVocabularySuggestions.Match, o2: StudyVocabularySuggestions.Match): Int =
        compareValues(o1.start, o2.start)
}
