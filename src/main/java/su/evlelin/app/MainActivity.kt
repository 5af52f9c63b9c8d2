/*
 * Pulls a push or deep-link payload out of launch and new intents, turns it into string-keyed
 * maps, and sends it to an event sink as "open" events. Events are queued while no sink is
 * attached. On Android O and later it creates the notification channels, including per-sound and
 * silent variants for each chat kind. It registers two method channels and one event channel with
 * itself as the event source. It also stores provider tokens in shared preferences, falling back
 * to manifest metadata, and keeps a shared ForegroundListener that is set between onStart and
 * onStop.
 */
package su.evlelin.app

import foreground.ForegroundListener
import host.HostActivity
import app.push.NotificationChannels
import app.push.PushCallHandler
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import permission.PermissionCallback
import events.EventSink
import events.EventSource
import org.json.JSONObject

class MainActivity : HostActivity(), EventSource {

    private val runtimePath = "ays/push_runtime"
    private val eventsPath = "ays/push_runtime/events"
    private val lifecyclePath = "ays/app_lifecycle"

    val prefsName = "ays_push_runtime"
    private val tokenKeyPrefix = "token_"

    private val payloadExtraKey = "ays_push_payload"
    val pendingPayloadKey = "pending_push_payload"

    private val messagesChannelId = "ays_messages"
    private val directChannelId = "ays_direct_messages"
    private val groupChannelId = "ays_group_messages"
    private val channelPostsChannelId = "ays_channel_posts"

    val permissionRequestCode = 5413

    private var sink: EventSink? = null
    var permissionCallback: PermissionCallback? = null
    /**
     * Holds events dispatched while no sink is attached; attachSink replays them in insertion
     * order and then clears them, so each queued event is delivered once.
     */
    private val pendingEvents = mutableListOf<Map<String, Any?>>()
    var launchPayload: Map<String, Any?>? = null

    override fun attachSink(eventSink: EventSink) {
        sink = eventSink
        if (pendingEvents.isNotEmpty()) {
            pendingEvents.forEach { eventSink.emit(it) }
            pendingEvents.clear()
        }
    }

    override fun detachSink() {
        sink = null
    }

    /**
     * Builds a map with context, payload and an optional provider. Empty payloads are dropped and
     * a null or blank provider is left out. For example, dispatchEvent("open", {peer_id=5}, "fcm")
     * with no sink queues {context=open, payload={peer_id=5}, provider=fcm}.
     */
    fun dispatchEvent(context: String, payload: Map<String, Any?>, provider: String?) {
        if (payload.isEmpty()) return
        val event = mutableMapOf<String, Any?>("context" to context, "payload" to payload)
        if (!provider.isNullOrBlank()) event["provider"] = provider
        val target = sink
        if (target == null) pendingEvents.add(event) else target.emit(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before super.onCreate, so launchPayload is already set while the host's own
        // creation runs.
        launchPayload = extractPayload(intent)
        super.onCreate(savedInstanceState)
        // Channel APIs exist only from Android O; below that no channels are created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Only the first configured locale is checked; any language other than Russian gets
            // English names.
            val isRu = resources.configuration.locales[0].language == "ru"
            val messages = Triple(messagesChannelId, if (isRu) "Сообщения" else "Messages", NotificationManager.IMPORTANCE_HIGH)
            val direct = Triple(directChannelId, if (isRu) "Личные сообщения" else "Direct messages", NotificationManager.IMPORTANCE_HIGH)
            val groups = Triple(groupChannelId, if (isRu) "Группы" else "Groups", NotificationManager.IMPORTANCE_HIGH)
            val channels = Triple(channelPostsChannelId, if (isRu) "Каналы" else "Channels", NotificationManager.IMPORTANCE_DEFAULT)
            listOf(messages, direct, groups, channels).forEach { (id, name, importance) ->
                nm.createNotificationChannel(NotificationChannels.channelOf(importance, id, name))
            }

            // Per-sound-per-channel регистрация.
            val sounds = listOf(
                "ays_message" to R.raw.ays_message,
                "ays_soft" to R.raw.ays_soft,
                "ays_signal" to R.raw.ays_signal,
            )
            // For each chat kind this loop registers three sound channels and one silent channel,
            // 12 in total. For example, the direct kind with ays_soft gives id
            // "ays_direct_messages_ays_soft" and the name "Direct messages · Ays_soft".
            val chats = listOf(
                directChannelId to (if (isRu) "Личные сообщения" else "Direct messages"),
                groupChannelId to (if (isRu) "Группы" else "Groups"),
                channelPostsChannelId to (if (isRu) "Каналы" else "Channels"),
            )
            val attrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            chats.forEach { (prefix, display) ->
                sounds.forEach { (soundKey, resId) ->
                    val ch = NotificationChannels.newChannel("${prefix}_$soundKey", "$display · ${soundKey.capitalize()}")
                    // The sound URI uses the android.resource scheme with the numeric raw resource
                    // id, not the resource name.
                    ch.setSound(android.net.Uri.parse("android.resource://${packageName}/$resId"), attrs)
                    nm.createNotificationChannel(ch)
                }
                val silent = NotificationChannels.newChannel("${prefix}_silent", "$display · ${if (isRu) "без звука" else "silent"}")
                NotificationChannels.configureSilent(silent)
                nm.createNotificationChannel(silent)
            }
        }
    }

    override fun configureChannels() {
        registerMethodChannel(runtimePath, PushCallHandler(this, 0))
        registerMethodChannel(lifecyclePath, PushCallHandler(this, 1))
        registerEventChannel(eventsPath, this)
    }

    /**
     * setIntent makes later getIntent calls return this intent; intents without a recognised
     * payload emit nothing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val payload = extractPayload(intent) ?: return
        val provider = resolveProvider(payload)
        dispatchEvent("open", payload, provider)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored and only the first grant result decides. The callback is
        // cleared so it fires once per request.
        if (requestCode != permissionRequestCode) return
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        permissionCallback?.onResult(granted)
        permissionCallback = null
    }

    override fun onStart() {
        super.onStart()
        // session lives in the companion object, so it is shared across instances; each start
        // replaces it and onStop clears it.
        session = ForegroundListener(3, this)
    }

    override fun onStop() {
        session = null
        super.onStop()
    }

    /**
     * Sources are tried in order: an ays deep link, then the JSON string extra, then the raw
     * extras. The first one that yields a payload wins.
     */
    private fun extractPayload(intent: Intent?): Map<String, Any?>? {
        if (intent == null) return null

        // 0. Deeplink ays://open?peer_id=...&message_id=... или ays://public-link?path=...
        if (intent.action == Intent.ACTION_VIEW) {
            val data = intent.data
            if (data != null && data.scheme.equals("ays", ignoreCase = true) && data.host?.lowercase() == "open") {
                val peerId = data.getQueryParameter("peer_id")?.trim().orEmpty()
                val messageId = data.getQueryParameter("message_id")?.trim().orEmpty()
                if (peerId.isNotEmpty() && messageId.isNotEmpty()) {
                    return mapOf(
                        "push_type" to "message",
                        "peer_id" to peerId,
                        "message_id" to messageId,
                        "push_provider" to "deep_link",
                    )
                }
                parsePublicLink(data.getQueryParameter("handle"))?.let { return it }
            }
            // A host of open never matches here, so a failed open link falls through to the extras
            // checks.
            if (data != null && data.scheme.equals("ays", ignoreCase = true) && data.host?.lowercase() == "public-link") {
                parsePublicLink(data.getQueryParameter("path"))?.let { return it }
            }
        }

        // 1. JSON-payload в extras
        val extras = intent.extras
        // An empty result, from a missing, blank or malformed JSON extra, falls through to the raw
        // extras.
        parsePayloadString(extras?.getString(payloadExtraKey))
            .takeIf { it.isNotEmpty() }
            ?.let { return it }
        // 2. Raw extras
        val direct = extras?.let { bundle -> bundle.keySet().associateWith { normalizeValue(bundle.get(it)) } }
        // Raw extras count as a payload only if at least one of these keys is present; otherwise
        // the intent has no payload.
        if (direct != null && direct.isNotEmpty() && listOf("peer_id", "chat_id", "message_id", "push_type").any { it in direct }) {
            return direct
        }
        return null
    }

    /**
     * Shared preferences are checked first, then manifest meta-data keyed by the uppercased
     * provider, e.g. "hms" becomes AYS_PUSH_TOKEN_HMS. Any exception during the lookup returns
     * null.
     */
    fun loadToken(provider: String): String? {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val stored = prefs.getString(tokenKeyPrefix + provider, null)?.trim().orEmpty()
        if (stored.isNotEmpty()) return stored
        return try {
            val app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val key = "AYS_PUSH_TOKEN_${provider.uppercase()}"
            val fromMeta = app.metaData?.getString(key)?.trim().orEmpty()
            fromMeta.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * A null token makes putString remove the stored key, so loadToken then falls back to manifest
     * meta-data.
     */
    fun saveToken(provider: String, token: String?) {
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putString(tokenKeyPrefix + provider, token)
            .apply()
    }

    /**
     * Entries with non-String keys are dropped; values are normalized recursively.
     */
    fun sanitizeMap(source: Map<*, *>?): Map<String, Any?> =
        source?.entries?.mapNotNull { (key, value) ->
            (key as? String)?.let { it to normalizeValue(value) }
        }?.toMap() ?: emptyMap()

    /**
     * Maps, Bundles and Lists are converted recursively into plain maps and lists; any other value
     * is returned unchanged.
     */
    private fun normalizeValue(value: Any?): Any? = when (value) {
        null -> null
        is Map<*, *> -> sanitizeMap(value)
        is Bundle -> value.keySet().associateWith { normalizeValue(value.get(it)) }
        is List<*> -> value.map { normalizeValue(it) }
        else -> value
    }

    /**
     * push_provider takes precedence over provider, and non-String values are ignored. " HMS "
     * gives "hms"; a missing or blank value gives "fcm".
     */
    fun resolveProvider(payload: Map<String, Any?>): String {
        val value = (payload["push_provider"] as? String) ?: (payload["provider"] as? String) ?: ""
        val trimmed = value.trim().lowercase()
        return if (trimmed.isNotEmpty()) trimmed else "fcm"
    }

    fun parsePayloadString(raw: String?): Map<String, Any?> {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return emptyMap()
        // Any JSON parse failure, including a top-level array, yields an empty map.
        return runCatching {
            val json = JSONObject(trimmed)
            sanitizeMap(json.jsonToMap())
        }.getOrDefault(emptyMap())
    }

    private fun parsePublicLink(rawPath: String?): Map<String, Any?>? {
        val trimmed = rawPath?.trim().orEmpty()
        // A leading slash is added before validation. "alice/post" becomes "/alice/post" and is
        // accepted, while "a/b/c", anything containing ? or #, and an empty input all return null.
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        if (trimmed.isEmpty()) return null
        if (path.contains('?')) return null
        if (path.contains('#')) return null
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty() || segments.size > 2) return null
        return mapOf(
            "push_type" to "public_link",
            "public_link_path" to path,
            "push_provider" to "deep_link",
        )
    }

    /**
     * Nested JSONObjects are converted recursively; a JSONArray is not a List, so normalizeValue
     * leaves it as it is.
     */
    private fun JSONObject.jsonToMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            is JSONObject -> value.jsonToMap()
            else -> normalizeValue(value)
        }
    }

    companion object {
        /**
         * Volatile so that writes from onStart and onStop are seen by readers on other threads.
         */
        @Volatile
        var session: ForegroundListener? = null
    }
}
