// Stand-in for a video app's media session, as the device would hand it to the overlay: a
// MediaController whose session records the transport calls it gets (seekTo, play, pause) and
// whose playback state and package the caller sets.
package subtitlestubs

import android.content.Context
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.os.SystemClock
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

class HostMedia(context: Context, packageName: String = "com.netflix.mediaclient") {
    /** Each transport call the session got, as "seekTo 1500", "play" or "pause". */
    val calls = mutableListOf<String>()
    val controller: MediaController

    init {
        // Every other session call gets false, 0 or null, where a real session would answer with
        // its own state.
        val session = Proxy.newProxyInstance(
            ISessionController::class.java.classLoader,
            arrayOf(ISessionController::class.java),
        ) { _, method, args ->
            when (method.name) {
                "seekTo" -> calls += "seekTo ${args[1]}"
                "play", "pause" -> calls += method.name
            }
            when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        } as ISessionController
        controller = MediaController(context, MediaSession.Token(Process.myUid(), session))
        shadowOf(controller).setPackageName(packageName)
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    fun setState(state: Int, positionMs: Long, speed: Float = 1f) {
        shadowOf(controller).setPlaybackState(
            PlaybackState.Builder().setState(state, positionMs, speed, SystemClock.elapsedRealtime()).build()
        )
    }
}
