/*
 * Builds NotificationChannel objects: channelOf takes the importance before the id and name,
 * newChannel fixes it at IMPORTANCE_HIGH, and configureSilent strips a channel's sound.
 */
package app.push

import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The notification channels that MainActivity registers, built as AysFirebaseMessagingService
 * builds the same channels.
 */
object NotificationChannels {
    fun channelOf(importance: Int, id: String, name: String): NotificationChannel =
        NotificationChannel(id, name, importance)

    /** A per-sound or silent channel, with the importance of the service's sound channels. */
    fun newChannel(id: String, name: String): NotificationChannel =
        channelOf(NotificationManager.IMPORTANCE_HIGH, id, name)

    /**
     * Only affects a channel not yet created with NotificationManager, because Android keeps the
     * sound of a channel that already exists.
     */
    fun configureSilent(channel: NotificationChannel) {
        channel.setSound(null, null)
    }
}
