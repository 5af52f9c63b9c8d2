// Stand-in for the UI engine: the reply to a method call; the engine side implements it.
package f4

import permission.PermissionCallback

interface k_2 : PermissionCallback {
    fun c(value: Any?)

    fun b()

    override fun onResult(granted: Boolean) = c(granted)
}
