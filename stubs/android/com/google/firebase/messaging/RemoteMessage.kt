// Plain stand-in for Firebase's RemoteMessage: a push's data map and optional notification part,
// only the members the app reads.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(
        val title: String?,
        val body: String?,
    )
}
