// Stand-in for the UI engine: the handler of a method channel.
package methods

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
