// Stand-in for the UI engine's host activity: it runs the host setup in onCreate, keeps the
// channels by name and lets the engine side call a method channel and listen to an event channel.
package host

import android.app.Activity
import android.os.Bundle
import events.EventSink
import events.EventSource
import methods.MethodCall
import methods.MethodCallHandler
import methods.MethodResult

open class HostActivity : Activity() {
    private val methodChannels = mutableMapOf<String, MethodCallHandler>()
    private val eventChannels = mutableMapOf<String, EventSource>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureChannels()
    }

    /** The host setup: the app registers its channels here. */
    open fun configureChannels() {}

    fun registerMethodChannel(name: String, handler: MethodCallHandler) {
        methodChannels[name] = handler
    }

    fun registerEventChannel(name: String, source: EventSource) {
        eventChannels[name] = source
    }

    /** The engine side calls [method]; a channel that nobody registered is not implemented. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>, reply: MethodResult) {
        val handler = methodChannels[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    fun listen(channel: String, sink: EventSink) {
        eventChannels[channel]?.attachSink(sink)
    }

    fun cancel(channel: String) {
        eventChannels[channel]?.detachSink()
    }
}
