/*
 * Routes method calls that arrive over a channel to Android notification, sound, push-token and
 * launch-payload operations, and answers each one through the given MethodResult. The shared state
 * lives on MainActivity: a pending permission callback, stored tokens, a preferences file of
 * delivered notification ids grouped under "delivered:" keys, and a launch payload that is handed
 * out once. Most branches reply before they return. The permission request and the FCM token fetch
 * reply later from callbacks, so their result is stored or captured and not answered on the spot.
 */
package app.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import methods.MethodCall
import methods.MethodCallHandler
import methods.MethodResult
import su.evlelin.app.MainActivity
import su.evlelin.app.R

/**
 * Channel method handler. Kind 0 serves the system- and push-facing methods,
 * any other kind serves only "moveToBackground".
 */
class PushCallHandler(
    val activity: MainActivity,
    val kind: Int,
) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if (kind != 0) {
            if (call.method == "moveToBackground") {
                // moveTaskToBack returns whether the task was actually moved, and that boolean is
                // the reply.
                result.success(activity.moveTaskToBack(true))
            } else {
                result.notImplemented()
            }
            return
        }
        when (call.method) {
            "notificationPermissionStatus" -> {
                // Android versions below 13 (TIRAMISU) have no runtime notification permission, so
                // the status there is always reported as "granted".
                val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                } else {
                    true
                }
                result.success(if (enabled) "granted" else "denied")
            }

            "requestNotificationPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Only one request may be outstanding at a time. A second call while a
                    // callback is held gets false at once; overwriting the stored result would
                    // leave the first caller without a reply.
                    if (activity.permissionCallback != null) {
                        result.success(false)
                        return
                    }
                    // The reply now comes only through activity.permissionCallback, so this branch
                    // returns without answering.
                    activity.permissionCallback = result
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        activity.permissionRequestCode,
                    )
                    return
                }
                // This is reached when the permission is already granted or the device is below
                // Android 13.
                result.success(true)
            }

            "openNotificationSettings" -> {
                // runCatching turns any exception from startActivity into false; true only means
                // the settings screen was launched.
                result.success(
                    runCatching {
                        activity.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                            },
                        )
                    }.isSuccess,
                )
            }

            "playNotificationSound" -> {
                // A missing key defaults to "ays_message", and " AYS_Sent " is normalised to
                // "ays_sent". Any name that is not listed falls back to the message sound.
                val requestedSound = ((call.argument("sound_key") as String?) ?: "ays_message")
                    .trim()
                    .lowercase()
                val soundRes = when (requestedSound) {
                    "ays_request" -> R.raw.ays_request
                    "ays_sent" -> R.raw.ays_sent
                    "ays_signal" -> R.raw.ays_signal
                    "ays_soft" -> R.raw.ays_soft
                    else -> R.raw.ays_message
                }
                // MediaPlayer.create returns null when the resource can't be prepared. The player
                // releases itself on completion, and the reply says whether a player was created.
                val player = MediaPlayer.create(activity, soundRes)
                player?.setOnCompletionListener { it.release() }
                player?.start()
                result.success(player != null)
            }

            "acquirePushToken" -> {
                val provider = (call.argument("provider") as String?).orEmpty().trim().lowercase()
                // An empty provider or "apns" has no token source here, so the reply is null.
                if (provider.isEmpty() || provider == "apns") {
                    result.success(null)
                    return
                }
                if (provider == "fcm") {
                    // The token is fetched asynchronously. A failed task or a blank token falls
                    // back to the token stored for "fcm".
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { task ->
                            val token = if (task.isSuccessful) task.result?.trim().orEmpty() else ""
                            result.success(token.ifEmpty { activity.loadToken(provider) })
                        }
                    return
                }
                // Other providers return whatever loadToken holds for them.
                result.success(activity.loadToken(provider))
            }

            "cachePushToken" -> {
                val provider = (call.argument("provider") as String?).orEmpty().trim().lowercase()
                val token = (call.argument("token") as String?).orEmpty().trim()
                // A blank provider or token is skipped silently, but the call still answers true.
                if (provider.isNotEmpty() && token.isNotEmpty()) {
                    activity.saveToken(provider, token)
                }
                result.success(true)
            }

            "listDeliveredNotificationIds" -> {
                val prefs = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
                // Each "delivered:" entry holds a string set, and values that are not sets are
                // ignored. Only ids that start with "message:" are returned, and an id listed
                // under several keys appears more than once.
                val ids = prefs.all.entries
                    .filter { it.key.startsWith("delivered:") }
                    .flatMap { entry -> (entry.value as? Set<*>)?.filterIsInstance<String>().orEmpty() }
                    .filter { it.startsWith("message:") }
                result.success(ids)
            }

            "removeDeliveredNotification" -> {
                val notificationId = (call.argument("notification_id") as String?).orEmpty().trim()
                if (notificationId.isNotEmpty()) {
                    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Notifications are addressed by tag with id 0, so the id string is the tag.
                    notificationManager.cancel(notificationId, 0)
                    val prefs = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    prefs.all.entries
                        .filter { it.key.startsWith("delivered:") }
                        .forEach { entry ->
                            val values = (entry.value as? Set<*>)?.filterIsInstance<String>()?.toSet() ?: emptySet()
                            if (values.contains(notificationId)) {
                                // A new set is built and written back instead of changing the set
                                // that was read. For example, "delivered:t1" holding {"message:a"}
                                // becomes an empty set when "message:a" is removed.
                                val remaining = values.filterNot { it == notificationId }.toSet()
                                editor.putStringSet(entry.key, remaining)
                                // A thread with nothing left shown loses its summary, tagged "<threadId>:summary".
                                if (remaining.isEmpty()) notificationManager.cancel("${entry.key.removePrefix("delivered:")}:summary", 0)
                            }
                        }
                    // All key updates go out in one asynchronous apply.
                    editor.apply()
                }
                result.success(true)
            }

            "consumeLaunchPushPayload" -> {
                // The in-memory payload wins. Otherwise a payload saved under pendingPayloadKey is
                // read, deleted and parsed, and an empty parse result becomes null.
                var payload = activity.launchPayload
                if (payload == null) {
                    val prefs = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
                    val raw = prefs.getString(activity.pendingPayloadKey, null)?.trim().orEmpty()
                    if (raw.isNotEmpty()) {
                        prefs.edit().remove(activity.pendingPayloadKey).apply()
                        payload = activity.parsePayloadString(raw).ifEmpty { null }
                    }
                }
                // Clearing both sources means a second call returns null until a new payload
                // arrives.
                activity.launchPayload = null
                result.success(payload)
            }

            "emitNativePushEvent" -> {
                val context = ((call.argument("context") as String?) ?: "open").trim().lowercase()
                // The context defaults to "open", and a blank or missing provider is passed on as
                // null.
                val provider = (call.argument("provider") as String?)?.trim()?.lowercase().orEmpty().ifEmpty { null }
                activity.dispatchEvent(
                    context = context,
                    payload = activity.sanitizeMap(call.argument("payload") as Map<*, *>?),
                    provider = provider,
                )
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
