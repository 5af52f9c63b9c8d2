/*
 * Checks MainActivity and AysFirebaseMessagingService under Robolectric by playing the UI engine:
 * calls on ays/push_runtime are read back as return values, events on ays/push_runtime/events
 * collect in a list, and pushes go straight to onMessageReceived. The shade is
 * NotificationManager's active notifications keyed by tag, such as message:7 or peer:5:summary.
 * While the activity is resumed and listening, a push becomes an event; after the activity stops,
 * the push is posted, and a test taps it by launching its saved content intent.
 */
package su.evlelin.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import events.EventSink
import methods.MethodResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PushRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val events = mutableListOf<Map<String, Any?>>()
    /**
     * Lazy, so tests that never push or issue a token start no service.
     */
    private val service by lazy { Robolectric.setupService(AysFirebaseMessagingService::class.java) }

    /**
     * A static value outlives each test's activity, so the session left by an earlier test is
     * cleared first.
     */
    @Before
    fun appInBackground() {
        MainActivity.session = null
    }

    /**
     * setup runs create, start and resume, so the channels are registered and the activity is in
     * the foreground.
     */
    private fun launch(intent: Intent = Intent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    /**
     * Captures the reply only if it comes before invokeMethod returns; a later reply leaves "no
     * answer", and notImplemented gives the string "not implemented".
     */
    private fun MainActivity.call(method: String, arguments: Map<String, Any?> = emptyMap(), channel: String = "ays/push_runtime"): Any? {
        var answer: Any? = "no answer"
        invokeMethod(channel, method, arguments, object : MethodResult {
            override fun success(value: Any?) { answer = value }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }

    private fun MainActivity.listen() = listen("ays/push_runtime/events", EventSink { events.add(it) })

    /**
     * A data-only push: the RemoteMessage carries no notification part.
     */
    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * Keyed by tag, so two active notifications with the same tag would show as one.
     */
    private fun shade() = nm.activeNotifications.associateBy { it.tag }

    /**
     * Launch registers sixteen channels; posts keep default importance, a per-sound channel points
     * at its raw resource, and a silent channel has no sound.
     */
    @Test
    fun launchCreatesBaseAndPerSoundChannels() {
        launch()
        val channels = nm.notificationChannels.associateBy { it.id }
        assertEquals(16, channels.size)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channels.getValue("ays_channel_posts").importance)
        assertEquals("android.resource://su.evlelin.app/${R.raw.ays_soft}", channels.getValue("ays_group_messages_ays_soft").sound.toString())
        assertNull(channels.getValue("ays_direct_messages_silent").sound)
    }

    /**
     * A deep link with peer_id and message_id becomes a message payload with push_provider
     * deep_link, and the second read gives null because the first consumed it.
     */
    @Test
    fun launchPayloadIsHandedOutOnce() {
        val activity = launch(link("ays://open?peer_id=5&message_id=7")).get()
        assertEquals(mapOf("push_type" to "message", "peer_id" to "5", "message_id" to "7", "push_provider" to "deep_link"), activity.call("consumeLaunchPushPayload"))
        assertNull(activity.call("consumeLaunchPushPayload"))
    }

    /**
     * In turn: handle=alice gives /alice; a public-link path of two segments passes but one of
     * three does not; peer_id without message_id gives nothing; the ays_push_payload extra comes
     * back as parsed, with no push_provider; an unknown extra alone gives nothing.
     */
    @Test
    fun launchPayloadSources() {
        fun payload(intent: Intent) = launch(intent).get().call("consumeLaunchPushPayload") as Map<*, *>?
        assertEquals("/alice", payload(link("ays://open?handle=alice"))?.get("public_link_path"))
        assertEquals("/a/b", payload(link("ays://public-link?path=/a/b"))?.get("public_link_path"))
        assertNull(payload(link("ays://public-link?path=/a/b/c")))
        assertNull(payload(link("ays://open?peer_id=5")))
        assertEquals(mapOf("peer_id" to "5"), payload(Intent().putExtra("ays_push_payload", """{"peer_id":"5"}""")))
        // Malformed JSON falls through to the raw extras, which count only with a known key.
        assertEquals("9", payload(Intent().putExtra("ays_push_payload", "{").putExtra("chat_id", "9"))?.get("chat_id"))
        assertNull(payload(Intent().putExtra("other", "x")))
    }

    /**
     * Payloads emitted before anyone listens are held and handed over on listen, minus the empty
     * one, so the sink sees n = 1 then 2; after cancel, n = 3 no longer reaches it.
     */
    @Test
    fun eventsHeldUntilListeningThenCancelDetaches() {
        val activity = launch().get()
        activity.call("emitNativePushEvent", mapOf("payload" to mapOf("n" to 1)))
        activity.call("emitNativePushEvent", mapOf("payload" to emptyMap<String, Any>()))
        activity.call("emitNativePushEvent", mapOf("payload" to mapOf("n" to 2)))
        activity.listen()
        assertEquals(listOf(1, 2), events.map { (it["payload"] as Map<*, *>)["n"] })
        activity.cancel("ays/push_runtime/events")
        activity.call("emitNativePushEvent", mapOf("payload" to mapOf("n" to 3)))
        assertEquals(2, events.size)
    }

    /**
     * A link arriving through onNewIntent while the test listens gives exactly one event, with
     * context open and provider deep_link.
     */
    @Test
    fun newIntentSendsOpenEvent() {
        val controller = launch()
        controller.get().listen()
        controller.newIntent(link("ays://open?peer_id=5&message_id=7"))
        assertEquals("open", events.single()["context"])
        assertEquals("deep_link", events.single()["provider"])
    }

    /**
     * Robolectric starts with POST_NOTIFICATIONS not granted, so the status reads denied until the
     * shadow app grants it.
     */
    @Test
    fun notificationPermissionStatus() {
        val activity = launch().get()
        assertEquals("denied", activity.call("notificationPermissionStatus"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", activity.call("notificationPermissionStatus"))
    }

    /**
     * The first request stays unanswered while the dialog is up, and a second one meanwhile
     * answers false; the denial completes the first with false, and once the permission is granted
     * a request answers true.
     */
    @Test
    fun requestNotificationPermissionAnswersWhenTheUserDoes() {
        val activity = launch().get()
        var answer: Any? = null
        activity.invokeMethod("ays/push_runtime", "requestNotificationPermission", emptyMap(), object : MethodResult {
            override fun success(value: Any?) { answer = value }
            override fun notImplemented() {}
        })
        assertNull(answer)
        assertEquals(false, activity.call("requestNotificationPermission"))
        // The user denies in the system's dialog, which hands the answer back to the activity.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        assertEquals(false, answer)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, activity.call("requestNotificationPermission"))
    }

    @Test
    fun openNotificationSettings() {
        val activity = launch().get()
        assertEquals(true, activity.call("openNotificationSettings"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals("su.evlelin.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    /**
     * With ays_message the only sound Robolectric can play, an unknown key falls back to it and
     * plays, while ays_soft has nothing to play and answers false.
     */
    @Test
    fun playNotificationSoundFallsBackToAysMessage() {
        val activity = launch().get()
        // The device has only ays_message, so only that one can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://su.evlelin.app/${R.raw.ays_message}"), ShadowMediaPlayer.MediaInfo(250, 0))
        assertEquals(true, activity.call("playNotificationSound", mapOf("sound_key" to "unknown")))
        assertEquals(false, activity.call("playNotificationSound", mapOf("sound_key" to "ays_soft")))
    }

    /**
     * Blank and apns providers give null; before any token is issued the stub's lookup fails, so
     * the cached fcm token is used, matched as FCM too; once a token is issued it wins over a
     * token cached later.
     */
    @Test
    fun acquirePushTokenByProvider() {
        val activity = launch().get()
        assertNull(activity.call("acquirePushToken", mapOf("provider" to " ")))
        assertNull(activity.call("acquirePushToken", mapOf("provider" to "apns")))
        activity.call("cachePushToken", mapOf("provider" to "fcm", "token" to "saved"))
        assertEquals("saved", activity.call("acquirePushToken", mapOf("provider" to "FCM")))
        val issued = FirebaseMessaging.getInstance().issueToken(service)
        activity.call("cachePushToken", mapOf("provider" to "fcm", "token" to "saved"))
        assertEquals(issued, activity.call("acquirePushToken", mapOf("provider" to "fcm")))
    }

    /**
     * Tokens are trimmed, and a blank one leaves the cached t1 in place.
     */
    @Test
    fun cachePushTokenIgnoresBlankOnes() {
        val activity = launch().get()
        assertEquals(true, activity.call("cachePushToken", mapOf("provider" to "hms", "token" to " t1 ")))
        activity.call("cachePushToken", mapOf("provider" to "hms", "token" to " "))
        assertEquals("t1", activity.call("acquirePushToken", mapOf("provider" to "hms")))
    }

    /**
     * Both pushes arrive before launch; the list holds only message:7, not the notification_id
     * other:1 or the summary, and removing message:7 leaves those two in the shade.
     */
    @Test
    fun listAndRemoveDeliveredNotifications() {
        push("peer_id" to "5", "message_id" to "7")
        push("peer_id" to "5", "notification_id" to "other:1")
        val activity = launch().get()
        assertEquals(listOf("message:7"), activity.call("listDeliveredNotificationIds"))
        assertEquals(true, activity.call("removeDeliveredNotification", mapOf("notification_id" to "message:7")))
        assertEquals(emptyList<String>(), activity.call("listDeliveredNotificationIds"))
        assertEquals(setOf("other:1", "peer:5:summary"), shade().keys)
    }

    /**
     * An unknown method on a registered channel is not implemented; ays/app_lifecycle answers
     * moveToBackground but not notificationPermissionStatus.
     */
    @Test
    fun unknownMethodsAreNotImplemented() {
        val activity = launch().get()
        assertEquals("not implemented", activity.call("nope"))
        assertEquals(true, activity.call("moveToBackground", channel = "ays/app_lifecycle"))
        assertEquals("not implemented", activity.call("notificationPermissionStatus", channel = "ays/app_lifecycle"))
    }

    /**
     * Traced: peer_kind direct with the default sound gives ays_direct_messages_ays_message,
     * peer_id 5 gives group peer:5, and badge 3 sets the number; the untitled second push shows
     * Ays, and the summary counts two messages.
     */
    @Test
    fun backgroundPushPostsNotificationAndSummary() {
        push("peer_id" to "5", "message_id" to "7", "peer_kind" to "direct", "title" to "Anna", "body" to "hi", "badge" to "3")
        push("peer_id" to "5", "message_id" to "8", "peer_kind" to "direct")
        val posted = shade().getValue("message:7").notification
        assertEquals("ays_direct_messages_ays_message", posted.channelId)
        assertEquals("Anna", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("peer:5", posted.group)
        assertEquals(3, posted.number)
        assertEquals("Ays", shade().getValue("message:8").notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("2 messages", shade().getValue("peer:5:summary").notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * sound_key matches case-insensitively, a channel push without sound goes silent, discussion
     * shares the group channels, unknown ays_sent falls back to ays_message, no peer_kind without
     * sound gives ays_messages, and visible=no posts nothing.
     */
    @Test
    fun pushChannelAndVisibilityRules() {
        push("message_id" to "1", "peer_kind" to "group", "sound_key" to "AYS_SOFT")
        push("message_id" to "2", "peer_kind" to "channel", "sound_enabled" to "false")
        push("message_id" to "3", "peer_kind" to "discussion", "sound_key" to "ays_sent")
        push("message_id" to "4", "sound_enabled" to "false")
        push("message_id" to "5", "visible" to "no")
        assertEquals(
            mapOf("message:1" to "ays_group_messages_ays_soft", "message:2" to "ays_channel_posts_silent",
                "message:3" to "ays_group_messages_ays_message", "message:4" to "ays_messages"),
            shade().mapValues { it.value.notification.channelId },
        )
    }

    /**
     * mutation=deleted and push_type=message_deleted both cancel a message; the summary recounts
     * to 1 and alerts only through its children, and deleting the last message removes the summary
     * too.
     */
    @Test
    fun deletionPushCancelsAndUpdatesSummary() {
        push("peer_id" to "5", "message_id" to "7")
        push("peer_id" to "5", "message_id" to "8")
        push("peer_id" to "5", "message_id" to "7", "mutation" to "deleted")
        val summary = shade().getValue("peer:5:summary").notification
        assertEquals("1 messages", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.GROUP_ALERT_CHILDREN, summary.groupAlertBehavior)
        push("peer_id" to "5", "message_id" to "8", "push_type" to "message_deleted")
        assertEquals(emptySet<String>(), shade().keys)
    }

    /**
     * While resumed and listening, the push becomes a foreground event with its data untouched,
     * its provider lowercased to hms and nothing posted; once the activity stops, the next push is
     * posted with a summary.
     */
    @Test
    fun foregroundPushGoesToEvents() {
        val controller = launch()
        controller.get().listen()
        push("peer_id" to "5", "message_id" to "7", "provider" to "HMS")
        assertEquals(mapOf("context" to "foreground", "payload" to mapOf("peer_id" to "5", "message_id" to "7", "provider" to "HMS"), "provider" to "hms"), events.single())
        assertEquals(0, nm.activeNotifications.size)
        controller.pause().stop()
        push("peer_id" to "5", "message_id" to "8")
        assertEquals(setOf("message:8", "peer:5:summary"), shade().keys)
    }

    @Test
    fun newTokenIsSaved() {
        service.onNewToken(" t2 ")
        assertEquals("t2", app.getSharedPreferences("ays_push_runtime", 0).getString("token_fcm", null))
    }

    /**
     * The content intent cold-starts the app with the push data as the launch payload; later,
     * tapping the second notification on the running app reaches the listener as an event for
     * message 8.
     */
    @Test
    fun tapOnNotificationOpensIt() {
        push("peer_id" to "5", "message_id" to "7")
        val tap = shadowOf(shade().getValue("message:7").notification.contentIntent).savedIntent
        val controller = launch(tap)
        assertEquals(mapOf("peer_id" to "5", "message_id" to "7"), controller.get().call("consumeLaunchPushPayload"))
        controller.get().listen()
        controller.pause().stop()
        push("peer_id" to "5", "message_id" to "8")
        controller.restart().start().resume()
        controller.newIntent(shadowOf(shade().getValue("message:8").notification.contentIntent).savedIntent)
        assertEquals("8", (events.single()["payload"] as Map<*, *>)["message_id"])
    }
}
