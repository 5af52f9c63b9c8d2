// Stand-in for Firebase Cloud Messaging's client: a push as the push service delivers it.
package com.google.firebase.messaging

import java.util.UUID

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
    val messageId: String? = UUID.randomUUID().toString(),
) {
    class Notification(val title: String?, val body: String?)
}
