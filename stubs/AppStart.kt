// The start command's host run (README: "Start"): under Robolectric, the Android host here, it
// stores a session the way sign-in would, hands off a subtitle list, plays a media session, opens
// the launcher activity from the manifest as the launcher does, and prints what the overlay shows.
package subtitlestubs

import android.content.Intent
import android.media.session.PlaybackState
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.sun.subtitleoverlay.overlay.OverlayService
import com.sun.subtitleoverlay.playback.PlaybackNotificationListener
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import subtitlestubs.server.StubServers

@RunWith(HostRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServers.start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("customer_auth", 0).edit()
            .putString("access_token", "local-user")
            .putLong("expires_at", System.currentTimeMillis() / 1000 + 3600)
            .commit()
        StubServers.backend.signIn("local-user")
        // The backend's subtitle track for this list, with the shadowing data of its second cue.
        StubServers.backend.insert("subtitle_tracks", "local-user", """[{"id":"track-en","language_code":"en","is_active":true,
            "updated_at":"2026-01-01","cues":[{"start":0,"end":2,"text":"Hello there."},{"start":2,"end":4,"text":"I don't want to go.",
            "shadowing":{"source":"I don't want to go.","words":[{"source":"I","phonemes":["AY1"]},{"source":"don't","phonemes":["D","OW1","N","T"]},
            {"source":"want","phonemes":["W","AA1","N","T"]},{"source":"to","phonemes":["T","UW0"]},{"source":"go.","phonemes":["G","OW1"]}]}}]}]""")
        SubtitleCueHandoff.prepare(
            listOf(SubtitleCue(0, 2_000, "Hello there."), SubtitleCue(2_000, 4_000, "I don't want to go.")),
            listOf(SubtitleCue(0, 2_000, "안녕하세요."), SubtitleCue(2_000, 4_000, "가고 싶지 않아.")),
        )
        HostMedia(app).setState(PlaybackState.STATE_PLAYING, 2_500)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
            .setNotificationListenerAccessGranted(android.content.ComponentName(app, PlaybackNotificationListener::class.java), true)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        Robolectric.buildActivity(launcher, launch).setup()
        val started: Intent = shadowOf(app).nextStartedService
        Robolectric.buildService(OverlayService::class.java, started).create().startCommand(0, 1)
        // The shadowing track is resolved off the main thread; the overlay polls until it shows.
        val deadline = System.currentTimeMillis() + 5_000
        do {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        } while (overlayLines().getOrNull(1).isNullOrEmpty() && System.currentTimeMillis() < deadline)
        println("Overlay: " + overlayLines().joinToString(" | "))
    }

    private fun overlayLines(): List<CharSequence> {
        val app = RuntimeEnvironment.getApplication()
        val windowManager = app.getSystemService(android.view.WindowManager::class.java)
        val overlay = (shadowOf(windowManager) as ShadowWindowManagerImpl).views.last() as ViewGroup
        return (0 until overlay.childCount).map { (overlay.getChildAt(it) as TextView).text }
    }
}
