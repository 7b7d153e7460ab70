/*
 * A notification listener service that overrides no behaviour.
 */
package com.sun.subtitleoverlay.playback

import android.service.notification.NotificationListenerService

class PlaybackNotificationListener : NotificationListenerService()
