// Stand-in for the UI engine: the listener side of an event channel.
package events

fun interface EventSink {
    fun emit(event: Map<String, Any?>)
}
