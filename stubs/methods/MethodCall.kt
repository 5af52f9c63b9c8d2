// Stand-in for the UI engine: a method call coming over a channel, with its method name and arguments.
package methods

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    fun argument(key: String): Any? = arguments[key]
}
