// Stand-in for the UI engine: the reply to a method call; the engine side implements it.
package methods

import permission.PermissionCallback

interface MethodResult : PermissionCallback {
    fun success(value: Any?)

    fun notImplemented()

    override fun onResult(granted: Boolean) = success(granted)
}
