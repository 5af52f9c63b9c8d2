// Stand-in for the UI engine: a method call coming over a channel, with its method name and arguments.
package f4

class j_2(val s: String, private val arguments: Map<String, Any?>) {
    fun C(key: String): Any? = arguments[key]
}
