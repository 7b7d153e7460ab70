/*
 * Exercises playback helpers under Robolectric: the accessibility service that sets playback speed
 * by clicking through an accessibility node tree, the speed label parsers and steppers, the
 * press-feedback animator attached to views, saved-cue header parsing, and the cue handoff that
 * keeps one snapshot and notifies observers. The service test drives the main looper by hand with
 * idle, so steps the service posts run only when time is advanced. Handoff state lives in objects
 * that persist between calls, so the order of prepare, addObserver and clear in that test decides
 * what each assertion sees.
 */
package com.sun.subtitleoverlay

import android.app.Activity
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.subtitleoverlay.playback.NetflixSpeedAccessibilityService
import com.sun.subtitleoverlay.playback.NetflixSpeedLabels
import com.sun.subtitleoverlay.study.PlaybackSpeeds
import com.sun.subtitleoverlay.study.SavedCuePlaybackProvider
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff
import com.sun.subtitleoverlay.subtitle.SubtitleCueSnapshot
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import subtitlestubs.HostRunner

@RunWith(HostRunner::class)
class PlaybackHelpersTest {
    /**
     * Advances the main looper's clock by ms and runs everything posted up to then; the service's
     * queued clicks only happen inside these calls.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Builds a node carrying the service's package name that is visible, enabled and clickable by
     * default; the root is built with clickable = false.
     */
    private fun node(label: String, clickable: Boolean = true) = AccessibilityNodeInfo.obtain().apply {
        packageName = NetflixSpeedAccessibilityService.NETFLIX_PACKAGE
        text = label
        isVisibleToUser = true
        isClickable = clickable
        isEnabled = true
    }

    @Test
    fun speedHelperOpensTheMenuClicksTheSpeedAndReportsOnce() {
        val service = Robolectric.buildService(NetflixSpeedAccessibilityService::class.java).create().get()
        // Before onServiceConnected there is no connected instance, so the request is refused and
        // returns false.
        assertFalse(NetflixSpeedAccessibilityService.request(1.5f) {})
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // Even once connected, the request is still refused while no root in the active window has
        // been set.
        assertFalse(NetflixSpeedAccessibilityService.request(2f) {})

        val root = node("", clickable = false)
        val menu = node("Playback speed")
        val options = listOf("0.5x", "0.75x", "1x (Normal)", "1.25x", "1.5x").map { node(it) }
        shadowOf(root).addChild(menu)
        // Clicking the menu attaches the speed options to the root, so 1.5x can only be found
        // after the first click has taken effect.
        shadowOf(menu).setOnPerformActionListener { _, _ -> options.forEach { shadowOf(root).addChild(it) }; true }
        // Clicking 1.5x marks it checked; the test expects the service to report this as success.
        shadowOf(options[4]).setOnPerformActionListener { _, _ -> options[4].isChecked = true; true }
        shadowOf(service).setRootInActiveWindow(root)

        val results = mutableListOf<Boolean>()
        assertTrue(NetflixSpeedAccessibilityService.request(1.5f) { results += it })
        // One second of looper time is enough for both the open-menu step and the pick-option step
        // to run.
        idle(1_000)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(menu).performedActions)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(options[4]).performedActions)
        // The callback fires exactly once, with true.
        assertEquals(listOf(true), results)

        val cancelled = mutableListOf<Boolean>()
        // This request is cancelled before any looper time passes, so none of its steps run.
        assertTrue(NetflixSpeedAccessibilityService.request(0.75f) { cancelled += it })
        NetflixSpeedAccessibilityService.cancel()
        idle(1_000)
        // The cancelled request's callback gets false, and the earlier request's results list is
        // not touched again.
        assertEquals(listOf(false), cancelled)
        assertEquals(listOf(true), results)
    }

    @Test
    fun speedLabelsAndStepsStayOnTheOfferedSpeeds() {
        // Speeds may be written with x, ×, a comma decimal or a Korean label that maps to 1; 2x is
        // not an offered speed, and trailing characters make a label invalid.
        assertEquals(listOf(1.5f, 1f, 1.25f, 1f, 0.75f, null, null),
            listOf("1.5x", "1x (Normal)", "1.25×", "보통", "0,75", "2x", "1.5xx").map(NetflixSpeedLabels::speed))
        // Menu labels are recognised in English and Korean, but a word that only starts with
        // "speed" is not a menu.
        assertEquals(listOf(true, true, true, false), listOf("Playback speed (1x)", "Speed", "재생 속도", "speedy").map(NetflixSpeedLabels::isMenu))
        // Moves to the neighbouring offered speed and clamps at the ends: 1.5 up stays 1.5, 1 down
        // gives 0.75, 0.5 down stays 0.5.
        assertEquals(listOf(1.5f, 0.75f, 0.5f), listOf(NetflixSpeedLabels.step(1.5f, 1), NetflixSpeedLabels.step(1f, -1), NetflixSpeedLabels.step(0.5f, -1)))
        // Steps on a 0.1 grid: 1.2 up gives 1.3, 1.25 snaps to 1.3 going up and 1.2 going down, 4
        // is the upper clamp, NaN stepping down yields 0.9, and 0.2 down clamps to 0.5.
        assertEquals(listOf(1.3f, 1.3f, 1.2f, 4f, 0.9f, 0.5f),
            listOf(PlaybackSpeeds.step(1.2f, 1), PlaybackSpeeds.step(1.25f, 1), PlaybackSpeeds.step(1.25f, -1),
                PlaybackSpeeds.step(4f, 1), PlaybackSpeeds.step(Float.NaN, -1), PlaybackSpeeds.step(0.2f, -1)))
    }

    @Test
    fun pressFeedbackGoesOnceToClickableViewsOfResumedActivities() {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val button = TextView(activity).apply { isClickable = true }
        val label = TextView(activity)
        val later = TextView(activity).apply { isClickable = true; isEnabled = false }
        activity.setContentView(LinearLayout(activity).apply { addView(button); addView(label); addView(later) })
        // After resume, only the enabled clickable button gets a state list animator; the plain
        // label and the disabled view get none.
        controller.start().resume()
        val animator = button.stateListAnimator
        assertNotNull(animator)
        assertNull(label.stateListAnimator)
        assertNull(later.stateListAnimator)
        later.isEnabled = true
        // A second resume attaches to the now-enabled view but keeps the button's existing
        // animator instance, so feedback is not added twice.
        controller.pause().resume()
        assertSame(animator, button.stateListAnimator)
        assertNotNull(later.stateListAnimator)

        val cues = listOf(SubtitleCue(0, 1_000, "a"), SubtitleCue(1_500, 2_000, "b"))
        // "#12 Go" gives the zero-based index 11; trailing letters after the number, #0 and null
        // all give null.
        assertEquals(listOf(11, null, null, null), listOf("#12 Go", "#12a", "#0", null).map { SavedCuePlaybackProvider.cueIndexFromHeader(it) })
        // "#2" maps to the second cue's start of 1500 ms; "#3" is past the two cues, so null.
        assertEquals(listOf(1_500L, null), listOf("#2", "#3").map { SavedCuePlaybackProvider.savedCueStartMs(cues, it) })
    }

    @Test
    fun handOffKeepsTheNewestSnapshotAndTellsEveryObserver() {
        val cues = listOf(SubtitleCue(0, 1_000, "a"))
        // A snapshot needs at least one primary cue.
        assertThrows(IllegalArgumentException::class.java) { SubtitleCueHandoff.prepare(emptyList()) }
        val old = SubtitleCueHandoff.prepare(cues)
        val seen = mutableListOf<SubtitleCueSnapshot?>()
        // An observer added after a prepare is told about the current snapshot at once, so seen
        // starts with old before the next prepare adds token.
        SubtitleCueHandoff.addObserver { seen += it }
        val token = SubtitleCueHandoff.prepare(cues, listOf(SubtitleCue(0, 900, "가")), "en", "ko")
        assertEquals(listOf(old, token), seen.map { it?.token })
        // Only the newest snapshot can be fetched; the replaced token returns null.
        assertNull(SubtitleCueHandoff.get(old))
        assertNull(SubtitleCueHandoff.get(""))
        val snapshot = SubtitleCueHandoff.get(token)!!
        assertEquals(listOf("en", "ko"), listOf(snapshot.primaryTrackId, snapshot.secondaryTrackId))
        // The primary fingerprint depends on the primary cues alone, so both snapshots share it,
        // while the secondary fingerprint is null when no secondary cues were given.
        assertEquals(seen[0]!!.primaryFingerprint, snapshot.primaryFingerprint)
        assertNull(seen[0]!!.secondaryFingerprint)
        assertNotNull(snapshot.secondaryFingerprint)
        // Clearing with a stale token leaves the current snapshot; clear() without a token removes
        // it, and observers then receive null.
        SubtitleCueHandoff.clear(old)
        assertNotNull(SubtitleCueHandoff.current())
        SubtitleCueHandoff.clear()
        assertNull(SubtitleCueHandoff.current())
        assertNull(seen.last())
    }
}
