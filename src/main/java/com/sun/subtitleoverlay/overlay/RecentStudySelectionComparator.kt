/*
 * Sorts study selection keys newest first by reading each key's stored update time through the
 * service's key mapping; a key with no stored time counts as 0 and sorts last.
 */
package com.sun.subtitleoverlay.overlay

import android.content.SharedPreferences

import java.util.Comparator

class RecentStudySelectionComparator(
            private val preferences: SharedPreferences,
            private val service: OverlayService
        ) : Comparator<String> {
            override fun compare(a: String, b: String): Int {
                val bUpdated = preferences.getLong(service.studySelectionUpdatedKey(b), 0L)
                val aUpdated = preferences.getLong(service.studySelectionUpdatedKey(a), 0L)
                // Arguments are swapped so larger times come first: a=100, b=200 returns positive,
                // placing b before a.
                return compareValues(bUpdated, aUpdated)
            }
        }
