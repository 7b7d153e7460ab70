package com.sun.subtitleoverlay

import com.sun.subtitleoverlay.customer.AuthorizedSubtitleTrack
import com.sun.subtitleoverlay.customer.CurrentVideoLibrary
import com.sun.subtitleoverlay.customer.CustomerAppTab
import com.sun.subtitleoverlay.customer.CustomerAppTabs
import com.sun.subtitleoverlay.customer.NetflixEpisodeLinks
import com.sun.subtitleoverlay.customer.PlaybackVideoIdentity
import com.sun.subtitleoverlay.customer.SavedStudyLibraryParser
import com.sun.subtitleoverlay.customer.SavedStudyPlaybackTarget
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import subtitlestubs.HostRunner

@RunWith(HostRunner::class)
class CustomerRulesTest {
    private fun track(
        provider: String = "netflix", key: String = "", title: String = "Dark", episode: String = "",
        seriesTitle: String = "", season: Int? = null, number: Int? = null, id: String = "t1",
    ) = AuthorizedSubtitleTrack(id, title, episode, provider, key, "", seriesTitle, season, number, "en", "English", "CC", 10)

    @Test
    fun savedStudyLibraryGroupsValidRowsByVideoSortedByTitle() {
        val sets = SavedStudyLibraryParser.parse(JSONArray("""[
            {"video_id":"v2","cue_start_ms":5000,"cue_end_ms":6000,"source_text":" Later  line ","secondary_text":"나중","source_track_id":"null","updated_at":"2026-01-02"},
            {"video_id":"v2","cue_start_ms":500,"cue_end_ms":900,"source_text":" ",
             "video":[{"title":"alpha","episode_label":"S1:E2","provider":"netflix","provider_video_key":"80000001"}]},
            {"video_id":"v2","cue_start_ms":1000,"cue_end_ms":2000,"source_text":"First","source_track_id":"en-1","secondary_track_id":"ko-1","updated_at":"2026-01-03"},
            {"video_id":"v2","cue_start_ms":3000,"cue_end_ms":3000,"source_text":"Empty span"},
            {"video_id":"v1","cue_start_ms":0,"cue_end_ms":900,"source_text":"Only","video":{"title":"Beta"}},
            {"video_id":"v3","cue_start_ms":-1,"cue_end_ms":900,"source_text":"Bad"},
            {"video_id":" ","cue_start_ms":0,"cue_end_ms":900,"source_text":"No video"}, 7]"""))
        assertEquals(listOf("v2", "v1"), sets.map { it.videoId })
        val first = sets[0]
        assertEquals(listOf(SubtitleCue(1000, 2000, "First"), SubtitleCue(5000, 6000, "Later line")), first.primaryCues)
        assertEquals(listOf(SubtitleCue(5000, 6000, "나중")), first.secondaryCues)
        assertEquals(listOf("alpha · S1:E2", "en-1", "ko-1", "2026-01-03", "netflix"),
            listOf(first.displayTitle, first.sourceTrackId, first.secondaryTrackId, first.updatedAt, first.provider))
        assertEquals(listOf(2, 1, true), listOf(first.cueCount, first.dualCueCount, first.hasDualSubtitles))
        assertEquals(listOf("Beta", false), listOf(sets[1].displayTitle, sets[1].hasDualSubtitles))
    }

    @Test
    fun savedStudyTargetMatchesByKeyOrTitleAndEpisodeAndBuildsPlaybackUrls() {
        val target = SavedStudyPlaybackTarget("Netflix", "netflix:80000001", "Dark", "Season 1 Episode 2")
        assertTrue(target.matches(PlaybackVideoIdentity("netflix", "https://www.netflix.com/watch/80000001")))
        assertFalse(target.matches(PlaybackVideoIdentity("netflix", "80000002", titles = listOf("Dark"))))
        assertFalse(target.matches(PlaybackVideoIdentity("youtube", "80000001")))
        assertFalse(target.matches(null))
        val byTitle = target.copy(videoKey = "")
        assertTrue(byTitle.matches(PlaybackVideoIdentity("NETFLIX", titles = listOf("dark!"), episodeLabels = listOf("S01E02"))))
        assertFalse(byTitle.matches(PlaybackVideoIdentity("netflix", titles = listOf("Dark"), episodeLabels = listOf("1x3"))))
        assertTrue(byTitle.copy(episodeLabel = "").matches(PlaybackVideoIdentity("netflix", titles = listOf("Dark"))))
        assertEquals("https://www.netflix.com/watch/80000001", target.playbackUrl())
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", SavedStudyPlaybackTarget("youtube", "youtube:https://youtu.be/x?v=abcdefghijk", "", "").playbackUrl())
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", SavedStudyPlaybackTarget("YouTube", "abcdefghijk", "", "").playbackUrl())
        assertNull(SavedStudyPlaybackTarget("youtube", "short", "", "").playbackUrl())
        assertNull(SavedStudyPlaybackTarget("disney", "abcdefghijk", "", "").playbackUrl())
    }

    @Test
    fun currentVideoMatchingUsesKeysThenTitlesThenEpisodes() {
        val byKey = track(key = "netflix:80000001")
        val series = track(title = "Pilot", seriesTitle = "Dark", episode = "S1:E1", id = "t2")
        val identity = PlaybackVideoIdentity("Netflix", "80000001", listOf("Dark: Pilot"), listOf("Season 1, Episode 1"))
        assertEquals(listOf(byKey, series), CurrentVideoLibrary.filter(listOf(byKey, series, track(provider = "youtube")), identity))
        assertEquals(emptyList<AuthorizedSubtitleTrack>(), CurrentVideoLibrary.filter(listOf(byKey), null))
        assertFalse(CurrentVideoLibrary.matches(series, identity.copy(episodeLabels = listOf("1x2"))))
        assertFalse(CurrentVideoLibrary.matches(track(provider = ""), PlaybackVideoIdentity("", titles = listOf("Dark"))))
        assertTrue(CurrentVideoLibrary.matches(track(provider = "disneyplus", key = "abcd"), PlaybackVideoIdentity("disney", "disney:ABCD")))

        assertTrue(CurrentVideoLibrary.canEvaluate(byKey, PlaybackVideoIdentity("youtube")))
        assertTrue(CurrentVideoLibrary.canEvaluate(byKey, PlaybackVideoIdentity("netflix", "80000009")))
        assertFalse(CurrentVideoLibrary.canEvaluate(series, PlaybackVideoIdentity("netflix", titles = listOf("Dark"))))
        assertTrue(CurrentVideoLibrary.canEvaluate(series, PlaybackVideoIdentity("netflix", titles = listOf("Dark"), episodeLabels = listOf("S1E1"))))
        assertTrue(CurrentVideoLibrary.canEvaluate(series, PlaybackVideoIdentity("netflix", episodeLabels = listOf("S1E2"))))
        assertFalse(CurrentVideoLibrary.canEvaluate(series, PlaybackVideoIdentity("netflix", episodeLabels = listOf("S1E1"))))
        assertFalse(CurrentVideoLibrary.canEvaluate(track(), PlaybackVideoIdentity("netflix")))

        assertTrue(CurrentVideoLibrary.sameVideo(series, track(title = "Other", seriesTitle = "dark", season = 1, number = 1)))
        assertFalse(CurrentVideoLibrary.sameVideo(byKey, track(key = "80000002", id = "t3")))
        assertTrue(CurrentVideoLibrary.sameVideo(track(), track(id = "t9")))
        assertEquals(CurrentVideoLibrary.MetadataLabels(listOf("Dark", "Pilot"), listOf("S1:E1 - Episode 1")),
            CurrentVideoLibrary.metadataLabels(listOf("Dark", "", "Dark"), " Pilot ", "S1:E1 - Episode 1"))
        assertTrue(CurrentVideoLibrary.isGenericEpisodeLabel("S1:E3 - Episode 3"))
    }

    @Test
    fun authorizedTracksGroupSeriesAndLabelThemselves() {
        val series = track(title = "Pilot", seriesTitle = "SHOW", episode = "S1:E1")
        assertEquals("Pilot · S1:E1 · English", series.displayLabel)
        assertEquals("series:netflix|show", series.seriesGroupKey)
        assertEquals("series:key-1", series.copy(seriesKey = "key-1").seriesGroupKey)
        assertEquals(listOf("single:t1", "Dark"), listOf(track().seriesGroupKey, track().displayTitle))
    }

    @Test
    fun netflixEpisodeLinksParseResolveAndSave() {
        assertEquals("12345", NetflixEpisodeLinks.episodeId(" netflix:12345 "))
        assertEquals("80000001", NetflixEpisodeLinks.episodeId("https://www.netflix.com/watch/80000001/"))
        assertNull(NetflixEpisodeLinks.episodeId("http://www.netflix.com/watch/80000001"))
        assertNull(NetflixEpisodeLinks.episodeId("https://user@netflix.com/watch/80000001"))
        assertNull(NetflixEpisodeLinks.episodeId("1234"))
        val context = RuntimeEnvironment.getApplication()
        assertEquals("55555", NetflixEpisodeLinks.resolve(context, "video-1", "55555"))
        assertFalse(NetflixEpisodeLinks.save(context, "video-1", "not a link"))
        assertTrue(NetflixEpisodeLinks.save(context, "video-1", "https://netflix.com/watch/80000001"))
        assertEquals("80000001", NetflixEpisodeLinks.resolve(context, "video-1", "55555"))
    }

    @Test
    fun appTabsParseKeepsValidAndroidRowsOnce() {
        val tabs = CustomerAppTabs.parse("""[
            {"id":"library","platform":"android","kind":"builtin","label":"  Library  ","enabled":true},
            {"id":"library","platform":"android","kind":"builtin","label":"Again"},
            {"id":"unknown","platform":"android","kind":"builtin","label":"Unknown"},
            {"id":"link_docs","platform":"android","kind":"link","label":"Docs","url":"https://docs.example/a"},
            {"id":"link_bad","platform":"android","kind":"link","label":"Bad","url":"http://docs.example"},
            {"id":"custom_note","platform":"android","kind":"content","label":"Note","body":"Hi"},
            {"id":"custom_empty","platform":"android","kind":"content","label":"Empty","body":" "},
            {"id":"link_ios","platform":"ios","kind":"link","label":"iOS","url":"https://x.example"},
            {"id":"library2","platform":"android","kind":"builtin","label":"   "}]""")
        assertEquals(listOf(
            CustomerAppTab("library", "Library", true),
            CustomerAppTab("link_docs", "Docs", false, "https://docs.example/a"),
            CustomerAppTab("custom_note", "Note", false, "", "content", "Hi"),
        ), tabs)
        assertTrue(CustomerAppTabs.validUrl("https://example.com"))
        assertFalse(CustomerAppTabs.validUrl("https://a:b@example.com"))
        assertFalse(CustomerAppTabs.validUrl("https:///path"))
        assertFalse(CustomerAppTabs.validUrl("https://example.com/" + "a".repeat(2048)))
        assertFalse(CustomerAppTabs.validUrl("not a url"))
    }
}
