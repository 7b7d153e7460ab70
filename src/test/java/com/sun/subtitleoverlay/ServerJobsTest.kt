/*
 * Runs the repositories and the study sync against the backend from StubServers, signing users in
 * by writing the customer_auth preferences that the code reads. Each test starts the servers and
 * resets the backend so inserted rows do not carry over, but objects kept in static fields are not
 * reset that way. Work that happens on other threads is awaited either by polling with waitFor or
 * by draining the main looper and the sync executor. Error messages coming from the backend or the
 * dictionary lookups are checked as the exception messages the repositories throw.
 */
package com.sun.subtitleoverlay

import android.content.Context
import android.os.Looper
import com.sun.subtitleoverlay.customer.CustomerAppTabs
import com.sun.subtitleoverlay.customer.CustomerSubtitleRepository
import com.sun.subtitleoverlay.customer.StudySyncManager
import com.sun.subtitleoverlay.customer.StudyVocabularyRepository
import com.sun.subtitleoverlay.shadowing.ShadowingMetadataRepository
import com.sun.subtitleoverlay.study.StudyAiClient
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import subtitlestubs.HostRunner
import subtitlestubs.server.StubServers

@RunWith(HostRunner::class)
class ServerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the session: access_token, email and expires_at in epoch seconds.
     */
    private val auth = app.getSharedPreferences("customer_auth", Context.MODE_PRIVATE)
    private val cues = listOf(SubtitleCue(0, 2_000, "Hello there."), SubtitleCue(2_000, 4_000, "Go on."), SubtitleCue(5_000, 6_000, "Bye."))
    private val secondary = listOf(SubtitleCue(100, 1_900, "안녕."), SubtitleCue(2_100, 3_900, "계속"))
    private val backend = StubServers.backend

    @Before
    fun setUp() {
        StubServers.start()
        backend.reset()
    }

    /**
     * Registers the user on the backend and stores the user name as the access token, expiring
     * expiresInSeconds from now; a negative value stores a session that has already expired.
     */
    private fun signIn(user: String, expiresInSeconds: Long = 3_600) {
        backend.signIn(user)
        auth.edit().putString("access_token", user).putString("email", "$user@example.com")
            .putLong("expires_at", System.currentTimeMillis() / 1_000 + expiresInSeconds).commit()
    }

    /**
     * Polls every 20 ms for up to 5 seconds and returns either way, so a timeout shows up as a
     * failing assertion afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun sessionIsRestoredOnlyWhileStoredAndUnexpired() {
        // No stored token gives no session.
        assertNull(CustomerSubtitleRepository(app).restoreSession())
        signIn("reader")
        val session = CustomerSubtitleRepository(app).restoreSession()!!
        assertEquals("reader", session.accessToken)
        assertEquals("reader@example.com", session.email)
        // The same user with a past expires_at is no longer restored.
        signIn("reader", expiresInSeconds = -1)
        assertNull(CustomerSubtitleRepository(app).restoreSession())
    }

    @Test
    fun appTabsAreFetchedInOrderCachedAndKeptWhenAFetchIsEmpty() {
        // The ios row is dropped and the android rows are ordered by position, so link_help (1)
        // comes before study (2).
        backend.insert("customer_app_tabs", "", """[
            {"id":"study","platform":"android","kind":"builtin","label":"Study","enabled":true,"position":2},
            {"id":"link_help","platform":"android","kind":"link","label":"Help","url":"https://example.com/help","enabled":true,"position":1},
            {"id":"library","platform":"ios","kind":"builtin","label":"Library","enabled":true,"position":0}]""")
        val fetched = CustomerAppTabs.fetch(app)
        assertEquals(listOf("link_help", "study"), fetched.map { it.id })
        // A successful fetch stores its result, which cached returns.
        assertEquals(fetched, CustomerAppTabs.cached(app))
        backend.reset()
        // After the reset no rows exist; the empty fetch throws and leaves the previously cached
        // list in place.
        assertEquals("Empty app tab settings", assertThrows(IllegalStateException::class.java) { CustomerAppTabs.fetch(app) }.message)
        assertEquals(fetched, CustomerAppTabs.cached(app))
    }

    @Test
    fun studySyncPushesSelectionChangesAndRebuildsTheSelectionFromServerRows() {
        // Objects outlive one test's application here; start the manager again for this one.
        (StudySyncManager::class.java.getDeclaredField("started").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        signIn("learner")
        // Ties these cues to a track id and a video id, which the pushed rows carry.
        StudySyncManager.rememberTrack(app, "track-en", "video-1", cues)
        // The snapshot's primary fingerprint names the preference key that holds the selection.
        val snapshot = SubtitleCueHandoff.get(SubtitleCueHandoff.prepare(cues, secondary, "track-en", "track-ko"))!!
        val overlayPrefs = app.getSharedPreferences("subtitle_overlay", Context.MODE_PRIVATE)
        val key = "study_selection_indices_" + snapshot.primaryFingerprint
        // The selection is stored as comma-separated cue indices; "2,0" selects "Bye." and "Hello
        // there.", and the sync reacts to the preference change by pushing two rows.
        overlayPrefs.edit().putString(key, "2,0").apply()
        waitFor { JSONArray(backend.rows("study_saved_cues", "learner")).length() == 2 }
        val rows = JSONArray(backend.rows("study_saved_cues", "learner"))
        // Row 0 is cue 0, carrying the remembered video and track together with the secondary cue
        // that overlaps it in time and its track id.
        assertEquals("video-1|0|2000|track-en|Hello there.|안녕.|track-ko", rows.getJSONObject(0).let {
            listOf("video_id", "cue_start_ms", "cue_end_ms", "source_track_id", "source_text", "secondary_text", "secondary_track_id").joinToString("|") { name -> it.get(name).toString() }
        })
        // Cue 2 (5000–6000 ms) overlaps no secondary cue, so its row has no secondary track.
        assertEquals(true, rows.getJSONObject(1).isNull("secondary_track_id"))

        // Emptying the selection deletes the user's rows on the server.
        overlayPrefs.edit().putString(key, "").apply()
        waitFor { JSONArray(backend.rows("study_saved_cues", "learner")).length() == 0 }
        assertEquals(0, JSONArray(backend.rows("study_saved_cues", "learner")).length())

        backend.insert("study_saved_cues", "learner", """[
            {"video_id":"video-1","cue_start_ms":2400,"cue_end_ms":5000},
            {"video_id":"video-1","cue_start_ms":5000,"cue_end_ms":7300},
            {"video_id":"video-2","cue_start_ms":0,"cue_end_ms":2000}]""")
        // Preparing the same cues again rebuilds the local selection from these server rows, and
        // the test expects "1".
        SubtitleCueHandoff.prepare(cues, secondary)
        assertEquals("1", overlayPrefs.getString(key, null))

        // Hydrating off the main thread, as a caller that loaded the cues does, pushes nothing back.
        thread { SubtitleCueHandoff.prepare(cues, secondary) }.join()
        // Runs anything posted to the main looper, then waits behind an empty task on the sync
        // executor so that any push has finished before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle()
        (StudySyncManager::class.java.getDeclaredField("syncExecutor").apply { isAccessible = true }.get(null) as ExecutorService).submit {}.get()
        // All three inserted rows are still there, so hydration wrote nothing back.
        assertEquals(3, JSONArray(backend.rows("study_saved_cues", "learner")).length())
        assertEquals("1", overlayPrefs.getString(key, null))
        // A refused fetch and a signed-out user both keep the cached selection.
        auth.edit().putString("access_token", "unknown").commit()
        // The backend does not know the token "unknown", so the fetch is refused.
        SubtitleCueHandoff.prepare(cues, secondary)
        assertEquals("1", overlayPrefs.getString(key, null))
        auth.edit().remove("access_token").commit()
        SubtitleCueHandoff.prepare(cues, secondary)
        assertEquals("1", overlayPrefs.getString(key, null))
    }

    @Test
    fun vocabularyIsSavedListedAndRemovedForTheRememberedTrack() {
        val repository = StudyVocabularyRepository(app)
        val listId = SubtitleCueHandoff.get(SubtitleCueHandoff.prepare(cues))!!.primaryFingerprint
        // Without a session, saving fails before anything else is checked.
        assertEquals("Your session has expired. Please sign in again.",
            assertThrows(IllegalStateException::class.java) { repository.saveWord("Hello", cues[0], listId) }.message)
        signIn("collector")
        // Signed in, but no track has been remembered for these cues yet, so saving is refused.
        assertEquals("Load the current subtitle again before saving vocabulary.",
            assertThrows(IllegalStateException::class.java) { repository.saveWord("Hello", cues[0], listId) }.message)
        StudySyncManager.rememberTrack(app, "track-en", "video-1", cues)

        // The normalized word lowercases and turns the curly apostrophe straight, the display word
        // stays as typed, and video, track and sentence come from the remembered track and the
        // cue.
        val saved = repository.saveWord("Don’t", cues[1], listId)
        assertEquals(listOf("don't", "Don’t", "video-1", "track-en", "Go on."), listOf(saved.normalizedWord, saved.displayWord, saved.videoId, saved.sourceTrackId, saved.sourceSentence))
        repository.saveTerm("Went  on", "go on", cues[1], listId)
        // Same normalized word as the earlier save, so the list still holds two entries, now
        // showing the newer display form.
        repository.saveWord("DON'T", cues[0], listId)
        assertEquals(listOf("don't", "go on"), repository.savedWords().map { it.normalizedWord })
        // Removal matches "Go on" against the stored normalized "go on".
        repository.removeWord("Go on")
        assertEquals(listOf("DON'T"), repository.savedWords().map { it.displayWord })

        auth.edit().putString("access_token", "unknown").commit()
        // The backend's error text for a token it refuses becomes the exception message.
        assertEquals("JWT expired", assertThrows(IllegalStateException::class.java) { repository.savedWords() }.message)
    }

    @Test
    fun dictionaryTriesStemsInOrderThenWiktionary() {
        val repository = StudyVocabularyRepository(app)
        // "Running" is looked up through its stem and resolves to "run" with the phonetic and
        // meanings that the dictionary returns.
        val run = repository.dictionaryEntry("Running")
        assertEquals(listOf("run", "/ɹʌn/", "Free Dictionary"), listOf(run.term, run.phonetic, run.sourceName))
        assertEquals(listOf("verb", "noun"), run.meanings.map { it.partOfSpeech })
        assertEquals("/ˈstʌdi/", repository.dictionaryEntry("studies").phonetic)
        // A two-word expression is answered from Wiktionary.
        val expression = repository.dictionaryEntry("Give up")
        assertEquals(listOf("Wiktionary", "To stop trying; to surrender."), listOf(expression.sourceName, expression.meanings[0].definitions[0]))
        // A word whose dictionary entry has no usable definition falls back to Wiktionary.
        assertEquals("Wiktionary", repository.dictionaryEntry("empty").sourceName)
        // When every source fails, the message quotes the word in curly quotes.
        assertEquals("No dictionary entry was found for \u201czzzz\u201d.",
            assertThrows(IllegalStateException::class.java) { repository.dictionaryEntry("zzzz") }.message)
    }

    @Test
    fun shadowingResolvePicksTheNewestActiveMatchingTrackWithShadowing() {
        val shadowing = """{"source":"Hello there.","words":[{"source":"Hello","phonemes":["HH","AH0","L","OW1"]}]}"""
        fun track(id: String, active: Boolean, updated: String, firstText: String, withShadowing: Boolean) =
            """{"id":"$id","language_code":"en","is_active":$active,"updated_at":"$updated","cues":[
                {"start":0.3,"end":2.8,"text":"$firstText"${if (withShadowing) ""","shadowing":$shadowing""" else ""}},
                {"start":2,"end":4,"text":"Go  on."},{"start":5,"end":6,"text":"Bye."}]}"""
        // Each track fails in a different way except "wanted": different first cue text, no
        // shadowing data, inactive, or older than "wanted" by updated_at.
        backend.insert("subtitle_tracks", "viewer", "[" + listOf(
            track("other-text", true, "2026-05", "Hi there.", true),
            track("no-shadowing", true, "2026-04", "Hello there.", false),
            track("inactive", false, "2026-03", "Hello there.", true),
            track("wanted", true, "2026-02", "Hello there.", true),
            track("older", true, "2026-01", "Hello there.", true),
        ).joinToString(",") + "]")
        // Without a session nothing is resolved.
        assertNull(ShadowingMetadataRepository(app).resolve(cues))
        signIn("viewer")
        val resolved = ShadowingMetadataRepository(app).resolve(cues)!!
        assertEquals("wanted", resolved.trackId)
        // Only the first cue carries shadowing data; the track still matches despite the double
        // space in "Go  on." and its different cue timings.
        assertEquals(listOf(true, false, false), resolved.cues.map { it != null })
    }

    @Test
    fun aiLessonIsGeneratedWithOrWithoutASavedTranslationAndRefusedForABadKey() {
        val client = StudyAiClient()
        // Extra spaces and the line break in the source are collapsed to single spaces.
        val lesson = client.generateLesson(StubServers.GEMINI_API_KEY, "I  want\nto go.", "Korean")
        assertEquals("I want to go.", lesson.sourceText)
        assertEquals("(Korean) I want to go.", lesson.translation)
        assertEquals(listOf("meaning", "blank", "recall"), lesson.questions.map { it.kind })
        assertEquals("I want to go.", lesson.questions[2].answer)
        // A given translation is trimmed, has its inner spaces collapsed and is used as the
        // lesson's translation.
        val saved = client.generateLesson(StubServers.GEMINI_API_KEY, "I want to go.", "Korean", " 가고  싶어. ")
        assertEquals("가고 싶어.", saved.translation)
        // The API's own error text for a rejected key becomes the exception message.
        assertEquals("API key not valid. Please pass a valid API key.",
            assertThrows(IllegalStateException::class.java) { client.generateLesson("wrong", "I want to go.", "Korean") }.message)
    }
}
