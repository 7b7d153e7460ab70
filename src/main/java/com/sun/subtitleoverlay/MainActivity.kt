package com.sun.subtitleoverlay

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.sun.subtitleoverlay.overlay.OverlayService
import com.sun.subtitleoverlay.playback.PlaybackNotificationListener
import com.sun.subtitleoverlay.subtitle.SubtitleCueHandoff

/**
 * The launcher: asks for the overlay and notification-listener access first, then starts the
 * overlay on the handed-off subtitles.
 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listener = ComponentName(this, PlaybackNotificationListener::class.java)
        when {
            !Settings.canDrawOverlays(this) ->
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            getSystemService(NotificationManager::class.java)?.isNotificationListenerAccessGranted(listener) != true ->
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            else -> startForegroundService(
                Intent(this, OverlayService::class.java)
                    .putExtra(OverlayService.EXTRA_TOKEN, SubtitleCueHandoff.current()?.token)
            )
        }
        finish()
    }
}
