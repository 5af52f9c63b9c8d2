// Stand-in for the UI engine: the native side of an event channel.
package events

interface EventSource {
    fun attachSink(eventSink: EventSink)

    fun detachSink()
}
