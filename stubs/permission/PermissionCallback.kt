// Stand-in for the UI engine: a pending reply that a permission answer completes.
package permission

interface PermissionCallback {
    fun onResult(granted: Boolean)
}
