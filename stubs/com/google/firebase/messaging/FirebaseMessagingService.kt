// Stand-in for Firebase Cloud Messaging's client: the service that the push service delivers to.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    /**
     * Null here, where Firebase's service returns its own binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
