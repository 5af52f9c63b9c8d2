/*
 * Drives the app from standard input inside a Robolectric sandbox: each line becomes a command and
 * its rest, which feed the push service, read NotificationManager, move the activity through its
 * lifecycle or call its channels. Three fields carry state between lines: the controller, the
 * background flag and a pending permission request. After every line the main looper is idled, so
 * work the app posted runs first, and any activity the app started is printed.
 */
package su.evlelin.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import events.EventSink
import methods.MethodResult
import org.json.JSONException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The start (see README.md): runs the app under Robolectric and does the hosts' part, the UI
 * engine, the push service, the user and the device, one line of standard input at a time.
 * Not a test: it is run by exec:java and left out of the test run by its name.
 */
@RunWith(RobolectricTestRunner::class)
class Console {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Null while the app is closed; deliver sets it on a cold start and close clears it.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Keeps background from pausing a stopped activity and foreground from restarting one that is
     * running.
     */
    private var background = false
    /**
     * Held until allow or deny answers it; a newer request replaces it.
     */
    private var dialog: Intent? = null

    private val service = Robolectric.setupService(AysFirebaseMessagingService::class.java)

    @Test
    fun run() {
        // The device's media: every sound resource plays for a quarter of a second.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(250, 0) }
        val launch = Intent(app, MainActivity::class.java)
        System.getProperty("link")?.let { launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        // Every value becomes a string extra, so {"chat_id":9} adds chat_id = "9".
        System.getProperty("extras")?.let { json -> strings(JSONObject(json)).forEach { (k, v) -> launch.putExtra(k, v) } }
        deliver(launch)
        System.`in`.bufferedReader().forEachLine { line ->
            try {
                handle(line)
            } catch (e: JSONException) {
                println("bad JSON: ${e.message}")
            }
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes the intent off the queue, so each is printed once; a
            // permission request is also kept for allow or deny.
            controller?.let { shadowOf(it.get()).nextStartedActivity }?.let {
                if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) dialog = it
                println("started: $it")
            }
        }
    }

    private fun handle(line: String) {
        // The appended space makes split always give two parts: "tap" gives ["tap", ""], and "call
        // a b {}" gives ["call", "a b {}"].
        val (command, rest) = (line.trim() + " ").split(" ", limit = 2).map { it.trim() }
        val activity = controller?.get()
        when {
            command.isEmpty() -> {}
            command == "push" -> {
                // The data JSON comes first, then an optional title and body after |: push
                // {"peer_id":5} | Anna | hi gives data peer_id = "5" and a notification titled
                // Anna; with no | there is no notification part.
                val parts = rest.split("|").map { it.trim() }
                val notification = if (parts.size > 1) RemoteMessage.Notification(parts[1], parts.getOrNull(2)) else null
                service.onMessageReceived(RemoteMessage(strings(JSONObject(parts[0])), notification))
            }
            command == "token" -> println("token: ${FirebaseMessaging.getInstance().issueToken(service)}")
            command == "shade" -> nm.activeNotifications.forEach { sbn ->
                val n = sbn.notification
                println("${sbn.tag}: channel=${n.channelId} title=${n.extras.getCharSequence(Notification.EXTRA_TITLE)} " +
                    "text=${n.extras.getCharSequence(Notification.EXTRA_TEXT)} group=${n.group} number=${n.number}")
            }
            command == "channels" -> nm.notificationChannels.sortedBy { it.id }.forEach { println("${it.id}: ${it.name}, sound=${it.sound}") }
            command == "tap" -> {
                // tap takes a notification tag; an auto-cancel notification is removed first, as
                // the system does on a tap, and then its content intent is delivered.
                val sbn = nm.activeNotifications.firstOrNull { it.tag == rest }
                val tap = sbn?.notification?.contentIntent
                if (tap == null) println("no notification $rest that opens anything") else {
                    if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(sbn.tag, sbn.id)
                    deliver(shadowOf(tap).savedIntent)
                }
            }
            command == "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setClass(app, MainActivity::class.java))
            // The commands above work with the app closed; those below need a live activity.
            activity == null -> println("the app is closed: tap a notification or open a link")
            command == "call" -> {
                // Takes a channel, a method and a JSON object of arguments, e.g. call
                // ays/push_runtime acquirePushToken {"provider":"fcm"}; a missing method becomes
                // "" and missing arguments an empty map.
                val words = rest.split(" ", limit = 3)
                val method = words.getOrElse(1) { "" }
                val arguments = words.getOrNull(2)?.let { map(JSONObject(it)) } ?: emptyMap()
                activity.invokeMethod(words[0], method, arguments, reply(method))
            }
            command == "listen" -> activity.listen(rest, EventSink { println("event: ${JSONObject(it)}") })
            command == "cancel" -> activity.cancel(rest)
            command == "allow" || command == "deny" -> answer(activity, command == "allow")
            command == "background" -> if (!background) controller!!.pause().stop().also { background = true }
            command == "foreground" -> foreground()
            command == "close" -> { controller!!.pause().stop().destroy(); controller = null; background = false }
            else -> println("unknown: $line")
        }
    }

    /** A cold start when the app is closed, else onNewIntent (brought to the foreground first). */
    private fun deliver(intent: Intent) {
        val running = controller
        if (running == null) {
            controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            println("launched")
        } else {
            foreground()
            running.newIntent(intent)
        }
    }

    private fun foreground() {
        if (background) controller!!.restart().start().resume().also { background = false }
    }

    /** The user answers the system's permission dialog, which hands the answer back to the activity. */
    private fun answer(activity: MainActivity, granted: Boolean) {
        // With no pending request this only prints; otherwise the request is used up, so one
        // dialog takes one answer.
        val request = dialog ?: return println("no permission dialog")
        dialog = null
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /**
     * Prints "method: value" with the value wrapped as JSON, e.g. success(true) prints
     * "acquirePushToken: true".
     */
    private fun reply(method: String) = object : MethodResult {
        override fun success(value: Any?) = println("$method: ${JSONObject.wrap(value)}")

        override fun notImplemented() = println("$method: not implemented")
    }

    /**
     * Turns nested objects into maps and JSON null into null, keeping other values as parsed:
     * {"payload":{"n":1}} becomes payload to (n to 1).
     */
    private fun map(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key ->
        when (val value = json.get(key)) {
            is JSONObject -> map(value)
            JSONObject.NULL -> null
            else -> value
        }
    }

    /**
     * Every value becomes its text: {"peer_id":5} gives "5", and a nested object gives its JSON
     * string.
     */
    private fun strings(json: JSONObject): Map<String, String> = json.keys().asSequence().associateWith { json.get(it).toString() }
}
