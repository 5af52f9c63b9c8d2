/*
 * Handles incoming push messages and shows them as notifications, with three possible outcomes. A
 * message marked as deleted cancels its notification. If a MainActivity session exists, the data
 * is passed to it. Otherwise a system notification is posted on a channel picked from the peer
 * kind and the sound settings. Each thread's notification ids are kept in shared preferences under
 * "delivered:<threadId>". That set is written before updateGroupSummary reads it to post or cancel
 * the thread's summary. New tokens are stored in the same preferences file.
 */
package su.evlelin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class AysFirebaseMessagingService : FirebaseMessagingService() {
  /**
   * One preferences file holds both the saved token and the per-thread sets of delivered
   * notification ids.
   */
  private val prefsName = "ays_push_runtime"
  private val tokenPrefix = "token_"
  private val payloadExtra = "ays_push_payload"

  // Канал по умолчанию: используется, когда peer_kind не распознан.
  private val messagesChannelId = "ays_messages"
  private val directChannelId = "ays_direct_messages"
  private val groupChannelId = "ays_group_messages"
  private val channelChannelId = "ays_channel_posts"

  // Канал с конкретным звуком: id = "$channelBase_$soundKey"
  private fun personalizedChannelId(channelBase: String, soundKey: String): String =
    "${channelBase}_${soundKey}"

  override fun onMessageReceived(message: RemoteMessage) {
    // Copied into a mutable map so the notification title and body can be added without
    // overwriting keys that are already in the data.
    val data = message.data.toMutableMap()
    val n = message.notification
    // Проброс notification-полей payload'а в data, если их там ещё нет.
    if (n != null) {
      if (!data.containsKey("notification_title")) {
        data["notification_title"] = n.title ?: ""
      }
      if (!data.containsKey("notification_body")) {
        data["notification_body"] = n.body ?: ""
      }
    }
    // If a notification part exists, data has at least the two merged keys by now, so this returns
    // only when there is no data and no notification part.
    if (data.isEmpty() && n == null) return

    // The merged map as JSON. It goes into the tap intent and is the last fallback for the
    // notification tag.
    val payload = JSONObject(data).toString()
    val mutation = (data["mutation"] ?: "created").trim().lowercase()
    val pushType = (data["push_type"] ?: "").trim().lowercase()
    // With no notification_id, a message_id of "42" gives "message:42". Posting and cancelling
    // both use this tag with id 0, so a deletion push must resolve to the same string.
    val notificationId = (data["notification_id"] ?: data["message_id"]?.let { "message:$it" } ?: "").trim()
    val threadId = (data["thread_id"] ?: data["peer_id"]?.let { "peer:$it" } ?: "").trim()
    // A missing or non-numeric badge becomes 0.
    val badge = data["badge"]?.toIntOrNull() ?: 0

    val isDeleted = mutation == "deleted" || pushType == "message_deleted"
    if (isDeleted) {
      if (notificationId.isNotEmpty()) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Matches notify(resolvedNotificationId, 0) below, since a notification is identified by
        // its tag and id together.
        manager.cancel(notificationId, 0)
        if (threadId.isNotEmpty()) {
          val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
          val delivered = prefs.getStringSet("delivered:$threadId", emptySet())?.toMutableSet() ?: mutableSetOf()
          delivered.remove(notificationId)
          prefs.edit().putStringSet("delivered:$threadId", delivered).apply()
        }
        // Runs after the id has left the set. If the set is now empty, the thread's summary is
        // cancelled.
        updateGroupSummary(threadId, badge)
      }
      return
    }

    // While a session exists, the message is handed over and no system notification is posted.
    if (MainActivity.session != null) {
      MainActivity.session?.onMessage(data)
      return
    }

    // String.toBoolean is true only for "true" in any letter case, so any other value hides the
    // notification.
    val visible = (data["visible"] ?: "true").toBoolean()
    if (!visible) return

    val title = n?.title ?: data["title"] ?: data["notification_title"] ?: applicationInfo.loadLabel(packageManager).toString()
    val body = n?.body ?: data["body"] ?: data["notification_body"] ?: ""
    val resolvedNotificationId = notificationId.ifEmpty { data["message_id"] ?: message.messageId ?: payload }
    val peerKind = data["peer_kind"] ?: ""
    val soundEnabled = (data["sound_enabled"] ?: "true").toBoolean()
    val soundKey = (data["sound_key"] ?: "ays_message").trim().lowercase()

    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels are created on every visible message. Creating a channel whose id already exists
    // does not change its sound or importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val isRu = resources.configuration.locales[0].language == "ru"
      val baseChannels = listOf(
        Triple(messagesChannelId, if (isRu) "Сообщения" else "Messages", NotificationManager.IMPORTANCE_HIGH),
        Triple(directChannelId, if (isRu) "Личные сообщения" else "Direct messages", NotificationManager.IMPORTANCE_HIGH),
        Triple(groupChannelId, if (isRu) "Группы" else "Groups", NotificationManager.IMPORTANCE_HIGH),
        Triple(channelChannelId, if (isRu) "Каналы" else "Channels", NotificationManager.IMPORTANCE_DEFAULT),
      )
      for ((id, name, importance) in baseChannels) {
        manager.createNotificationChannel(NotificationChannel(id, name, importance))
      }
      val bases = listOf(
        directChannelId to (if (isRu) "Личные сообщения" else "Direct messages"),
        groupChannelId to (if (isRu) "Группы" else "Groups"),
        channelChannelId to (if (isRu) "Каналы" else "Channels"),
      )
      val soundKeys = mapOf(
        "ays_message" to R.raw.ays_message,
        "ays_soft" to R.raw.ays_soft,
        "ays_signal" to R.raw.ays_signal,
      )
      val audioAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Each of the three bases gets three sound channels plus a silent one, for example
      // "ays_direct_messages_ays_soft", which makes twelve in total.
      for ((baseId, baseLabel) in bases) {
        for ((key, resId) in soundKeys) {
          val ch = NotificationChannel(
            personalizedChannelId(baseId, key),
            "$baseLabel · ${key.replace("ays_", "")}",
            NotificationManager.IMPORTANCE_HIGH,
          ).apply {
            setSound(
              Uri.parse("android.resource://$packageName/$resId"),
              audioAttrs,
            )
          }
          manager.createNotificationChannel(ch)
        }
        // Тихий канал — для пушей с sound_enabled=false.
        val silent = NotificationChannel(
          personalizedChannelId(baseId, "silent"),
          "$baseLabel · ${if (isRu) "без звука" else "silent"}",
          NotificationManager.IMPORTANCE_HIGH,
        ).apply { setSound(null, null) }
        manager.createNotificationChannel(silent)
      }
    }

    val tapIntent = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      putExtra(payloadExtra, payload)
    }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // Seeding the request code with the tag's hash gives distinct notifications their own
    // PendingIntent. FLAG_UPDATE_CURRENT refreshes the payload extra when a code repeats.
    val pending = PendingIntent.getActivity(this, resolvedNotificationId.hashCode(), tapIntent, flags)

    // "discussion" shares the group channel. Any other or missing kind falls back to the default
    // channel.
    val channelId = when (peerKind.trim().lowercase()) {
      "direct" -> directChannelId
      "group", "discussion" -> groupChannelId
      "channel" -> channelChannelId
      else -> messagesChannelId
    }

    // Если пришёл sound_key — берём соответствующий personalized-канал;
    // неизвестный ключ заменяется на ays_message.
    val effectiveSoundKey = when (soundKey) {
      "ays_soft", "ays_signal" -> soundKey
      else -> "ays_message"
    }
    // The default channel has no sound variants, so unrecognised peer kinds ignore sound_key and
    // sound_enabled. For example, peer_kind "group" with sound_enabled "false" gives
    // "ays_group_messages_silent".
    val targetChannelId = when {
      channelId == messagesChannelId -> messagesChannelId
      !soundEnabled -> personalizedChannelId(channelId, "silent")
      else -> personalizedChannelId(channelId, effectiveSoundKey)
    }

    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, targetChannelId)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    builder
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(pending)

    if (threadId.isNotEmpty()) {
      // The group key is the thread id, which ties the message to the summary posted under the
      // same group.
      builder.setGroup(threadId)
    }

    // A negative badge such as "-1" skips setNumber.
    if (badge >= 0) {
      builder.setNumber(badge)
    }

    // Reusing the same tag replaces an earlier notification for the same message.
    manager.notify(resolvedNotificationId, 0, builder.build())

    if (threadId.isNotEmpty()) {
      val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      // A fresh mutable copy is edited, because the set returned by getStringSet must not be
      // modified in place.
      val delivered = prefs.getStringSet("delivered:$threadId", emptySet())?.toMutableSet() ?: mutableSetOf()
      // Adding an id that is already in the set leaves the count unchanged.
      delivered.add(resolvedNotificationId)
      prefs.edit().putStringSet("delivered:$threadId", delivered).apply()
    }

    // Runs after the set is saved, so the summary count includes this message.
    updateGroupSummary(threadId, badge)
  }

  /**
   * Stored under "token_fcm". A blank token leaves the saved value unchanged.
   */
  override fun onNewToken(token: String) {
    val clean = token.trim()
    if (clean.isEmpty()) return
    getSharedPreferences(prefsName, Context.MODE_PRIVATE)
      .edit()
      .putString(tokenPrefix + "fcm", clean)
      .apply()
  }

  private fun updateGroupSummary(threadId: String, badge: Int) {
    if (threadId.isEmpty()) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    // Reads the set that the posting and deletion paths have just written.
    val delivered = prefs.getStringSet("delivered:$threadId", emptySet()) ?: emptySet()
    // The summary gets its own tag, so cancelling a single message never removes it.
    val summaryId = "$threadId:summary"
    if (delivered.isEmpty()) {
      manager.cancel(summaryId, 0)
      return
    }
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The summary itself stays silent; each message alerts, or not, on its own channel.
      Notification.Builder(this, messagesChannelId).setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    b.setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(applicationInfo.loadLabel(packageManager).toString())
      .setContentText("${delivered.size} messages")
      .setGroup(threadId)
      .setGroupSummary(true)
    // Unlike the message path, the summary sets the number even when the badge is negative.
    b.setNumber(badge)
    manager.notify(summaryId, 0, b.build())
  }
}
