package com.sun.subtitleoverlay

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.sun.subtitleoverlay.overlay.OverlayService
import com.sun.subtitleoverlay.playback.PlaybackNotificationListener
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import subtitlestubs.HostMedia
import subtitlestubs.HostRunner
import subtitlestubs.server.StubServers

/**
 * Drives MainActivity and OverlayService under Robolectric, against the stub servers and a host
 * media session whose state each test sets.
 */
@RunWith(HostRunner::class)
class OverlayJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("subtitle_overlay", Context.MODE_PRIVATE)
    /**
     * The 4000 to 5000 ms gap before "Bye." is where every overlay line must go blank.
     */
    private val primary = listOf(SubtitleCue(0, 2_000, "Hello there."), SubtitleCue(2_000, 4_000, "Go on."), SubtitleCue(5_000, 6_000, "Bye."))
    /**
     * These cues straddle the primary boundaries (1900 to 3000 crosses 2000), so the secondary
     * line shows every secondary cue that overlaps the shown primary cue.
     */
    private val secondary = listOf(SubtitleCue(0, 2_000, "안녕."), SubtitleCue(1_900, 3_000, "계속"), SubtitleCue(3_000, 4_500, "해."))
    private lateinit var media: HostMedia

    @Before
    fun setUp() {
        StubServers.start()
        // The stub servers outlive a single test, so their rows are reset before each one.
        StubServers.backend.reset()
        media = HostMedia(app)
        // Both accesses are granted by default; the launcher test revokes them one at a time.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, PlaybackNotificationListener::class.java), true)
    }

    /**
     * Advances the main looper's clock, not real time, so delayed posts fire without waiting.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A fresh token is prepared per start, which makes it the newest handoff.
     */
    private fun startOverlay(token: String = SubtitleCueHandoff.prepare(primary, secondary)): OverlayService =
        Robolectric.buildService(OverlayService::class.java, Intent(app, OverlayService::class.java).putExtra(OverlayService.EXTRA_TOKEN, token))
            .create().startCommand(0, 1).get()

    private fun overlayLines(): List<String> {
        val views = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
        // The overlay is the last window added, and its children are read in the order primary,
        // guide, secondary.
        val overlay = views.last() as ViewGroup
        return (0 until overlay.childCount).map { (overlay.getChildAt(it) as TextView).text.toString() }
    }

    private fun primaryView(): View =
        ((shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.last() as ViewGroup).getChildAt(0)

    private fun touch(view: View, action: Int, gap: Float, pointers: Int = 2) {
        // Two pointer slots with ids 0 and 1; single-finger events use only the first.
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // The pointers sit symmetric about x = 500, so their spread is 2 × gap.
        val coords = Array(2) { i -> MotionEvent.PointerCoords().apply { x = 500f + if (i == 0) -gap else gap; y = 50f; pressure = 1f; size = 1f } }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 0f, 1)
        touch(view, MotionEvent.ACTION_UP, 0f, 1)
    }

    private fun pinch(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 50f, 1)
        // The pointer index is packed into the action, so this is pointer 1 going down.
        touch(view, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50f)
        // The spread grows from 100 px to 700 px, a 7× stretch, which overshoots both slots' upper
        // sizes.
        for (step in 1..6) touch(view, MotionEvent.ACTION_MOVE, 50f + step * 50f)
        touch(view, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350f)
        touch(view, MotionEvent.ACTION_UP, 350f, 1)
    }

    @Test
    fun launcherAsksForEachAccessThenStartsTheOverlayOnTheHandedOffList() {
        // Without overlay access, the launcher opens that settings screen and finishes before
        // anything else.
        ShadowSettings.setCanDrawOverlays(false)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        // With overlay access but no listener access, it opens listener settings and starts no
        // service.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, PlaybackNotificationListener::class.java), false)
        activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, PlaybackNotificationListener::class.java), true)
        // The launcher forwards the token of the newest handoff, so this must be prepared before
        // the launch.
        val token = SubtitleCueHandoff.prepare(primary, secondary)
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val started = shadowOf(app).nextStartedService
        assertEquals(token, started.getStringExtra(OverlayService.EXTRA_TOKEN))
        media.setState(PlaybackState.STATE_PLAYING, 500)
        Robolectric.buildService(OverlayService::class.java, started).create().startCommand(0, 1)
        idle()
        assertEquals("Hello there.", overlayLines()[0])
    }

    @Test
    fun overlayFollowsTheSessionWithSecondaryTextAndGuideAndBlanksBetweenCues() {
        // The stored token matches the stub sign-in, which authorizes the shadowing track lookup.
        app.getSharedPreferences("customer_auth", Context.MODE_PRIVATE).edit().putString("access_token", "viewer").commit()
        StubServers.backend.signIn("viewer")
        StubServers.backend.insert("subtitle_tracks", "viewer", """[{"id":"t1","language_code":"en","is_active":true,"updated_at":"2026-01-01",
            "cues":[{"start":0,"end":2,"text":"Hello there.","shadowing":{"source":"Hello there.","words":[
              {"source":"Hello","phonemes":["HH","AH0","L","OW1"],"syllables":[{"phonemes":["HH","AH0"],"stress":0},{"phonemes":["L","OW1"],"stress":1}]},
              {"source":"there.","phonemes":["DH","EH1","R"]}]}},
              {"start":2,"end":4,"text":"Go on."},{"start":5,"end":6,"text":"Bye."}]}]""")
        startOverlay()
        media.setState(PlaybackState.STATE_PLAYING, 1_000)
        val deadline = System.currentTimeMillis() + 5_000
        // The guide arrives from the stub server off the main thread, so this polls in real time
        // for up to 5 s while idling the looper.
        while (overlayLines()[1].isEmpty() && System.currentTimeMillis() < deadline) { Thread.sleep(20); idle(100) }
        // At 1000 ms the first primary cue overlaps both 0 to 2000 and 1900 to 3000, so both
        // secondary texts are joined by a newline.
        assertEquals(listOf("Hello there.", "[헐로우 데르]", "안녕.\n계속"), overlayLines())

        // 1.5 s of playing at double speed moves 1000 ms to 4000 ms: the gap before "Bye.".
        media.setState(PlaybackState.STATE_PLAYING, 1_000, 2f)
        idle(1_500)
        // The guide and the secondary line blank along with the primary one.
        assertEquals(listOf("", "", ""), overlayLines())
        media.setState(PlaybackState.STATE_PAUSED, 2_500)
        idle()
        // At 2500 ms the primary cue is 2000 to 4000; 0 to 2000 ends at 2000 and is left out, and
        // this cue has no shadowing, so the guide is empty.
        assertEquals(listOf("Go on.", "", "계속\n해."), overlayLines())
    }

    @Test
    fun serviceWithoutAValidTokenStopsAndDestroyClearsItsHandOff() {
        // Preparing again supersedes this token, so a service started with it stops itself.
        val stale = SubtitleCueHandoff.prepare(primary)
        SubtitleCueHandoff.prepare(primary, secondary)
        val controller = Robolectric.buildService(OverlayService::class.java, Intent(app, OverlayService::class.java).putExtra(OverlayService.EXTRA_TOKEN, stale))
        controller.create().startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        val token = SubtitleCueHandoff.prepare(primary, secondary)
        val running = Robolectric.buildService(OverlayService::class.java, Intent(app, OverlayService::class.java).putExtra(OverlayService.EXTRA_TOKEN, token))
        running.create().startCommand(0, 1)
        // Clearing with a superseded token leaves the newer snapshot in place.
        SubtitleCueHandoff.clear(stale)
        assertNotNull(SubtitleCueHandoff.get(token))
        running.destroy()
        // Destroying the running service clears the handoff it was started with.
        assertNull(SubtitleCueHandoff.current())
    }

    @Test
    fun pinchResizesEachSlotWithinItsRangeAndKeepsItForTheNextStart() {
        val service = startOverlay()
        media.setState(PlaybackState.STATE_PLAYING, 1_000)
        idle()
        pinch(primaryView())
        assertEquals(48f, prefs.getFloat("subtitle_text_size_sp", 0f))
        pinch(service.secondarySubtitleView!!)
        assertEquals(36f, prefs.getFloat("secondary_subtitle_text_size_sp", 0f))
        // The pinch starts and ends with single-finger down and up events, yet it must not save a
        // cue.
        assertTrue("a pinch is not a tap", prefs.all.keys.none { it.startsWith("study_selection_indices_") })

        val next = startOverlay()
        // Sizes come back from the saved preferences on the next start.
        assertEquals(48f, next.subtitleTextSizeSp)
        assertEquals(36f, next.secondarySubtitleTextSizeSp)
        // A 2 sp request lands on 14 sp, the primary slot's lower end, and the true flag saves it.
        next.setSubtitleTextSize(2f, true)
        assertEquals(14f, prefs.getFloat("subtitle_text_size_sp", 0f))
    }

    @Test
    fun tapSavesAndUnsavesTheShownCueAndPrunesTheOldestLists() {
        // These are 20 older lists with timestamps 1 to 20; the tap adds a 21st, so the one with
        // timestamp 1 is pruned.
        for (age in 1..20) prefs.edit().putString("study_selection_indices_old$age", "0").putLong("study_selection_updated_old$age", age.toLong()).commit()
        startOverlay()
        val key = "study_selection_indices_" + SubtitleCueHandoff.current()!!.primaryFingerprint
        // Paused at 2500 ms shows cue index 1, which is stored as "1".
        media.setState(PlaybackState.STATE_PAUSED, 2_500)
        idle()
        tap(primaryView())
        assertEquals("1", prefs.getString(key, null))
        assertNull(prefs.getString("study_selection_indices_old1", null))
        // Pruning drops the timestamp key along with the list.
        assertEquals(0L, prefs.getLong("study_selection_updated_old1", 0L))
        assertEquals("0", prefs.getString("study_selection_indices_old2", null))
        tap(primaryView())
        // Unsaving leaves an empty list rather than removing the key.
        assertEquals("", prefs.getString(key, null))
    }

    @Test
    fun savedCuePlaysOnceFromItsExactStartAndPausesPastItsEnd() {
        val token = SubtitleCueHandoff.prepare(primary, secondary)
        prefs.edit().putString("study_selection_indices_" + SubtitleCueHandoff.get(token)!!.primaryFingerprint, "1").commit()
        val service = startOverlay(token)
        media.setState(PlaybackState.STATE_PAUSED, 500)
        // Headers are 1-based, so "#3" is cue index 2, which is not saved, and no media call is
        // made.
        service.onStartCommand(Intent().putExtra(OverlayService.EXTRA_SAVED_CUE_HEADER, "#3 Bye."), 0, 2)
        assertEquals(emptyList<String>(), media.calls)

        service.onStartCommand(Intent().putExtra(OverlayService.EXTRA_SAVED_CUE_HEADER, "#2 Go on."), 0, 3)
        // A saved cue seeks to its exact start, 2000 ms, before playing.
        assertEquals(listOf("seekTo 2000", "play"), media.calls)
        media.setState(PlaybackState.STATE_PLAYING, 2_000)
        // 2000 + 1900 = 3900 ms is still inside the cue's 4000 ms end; another 200 ms passes it
        // and pauses once.
        idle(1_900)
        assertEquals(listOf("seekTo 2000", "play"), media.calls)
        idle(200)
        assertEquals(listOf("seekTo 2000", "play", "pause"), media.calls)
    }
}
