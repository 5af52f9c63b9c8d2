/*
 * Copies each push's data map before the hop to the UI thread, so the posted dispatch sees the
 * data as it arrived, and sends it with the provider that resolveProvider returns for it.
 */
package foreground

import su.evlelin.app.MainActivity

/**
 * Receives the pushes that arrive while the activity is started and hands them to the event
 * channel on the UI thread, with context "foreground".
 */
class ForegroundListener(
    val kind: Int,
    val activity: MainActivity,
) {
    fun onMessage(data: Map<String, String>) {
        val payload = data.toMap()
        activity.runOnUiThread {
            activity.dispatchEvent("foreground", payload, activity.resolveProvider(payload))
        }
    }
}
