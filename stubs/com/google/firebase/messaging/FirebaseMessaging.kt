// Stand-in for Firebase Cloud Messaging: the token that this push service has issued to the app.
// With none issued, asking for it fails, as it does with no push server.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var issued: String? = null

    val token: Task<String>
        get() = issued?.let { Task(it, null) } ?: Task(null, IOException("SERVICE_NOT_AVAILABLE"))

    /** The push service issues a new token and hands it to the app's service. */
    fun issueToken(service: FirebaseMessagingService): String {
        val token = UUID.randomUUID().toString()
        issued = token
        service.onNewToken(token)
        return token
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
