// Plain stand-in for Firebase's FirebaseMessagingService: a bare Service whose two callbacks the
// push service would call. Here a run or a test calls them directly with a RemoteMessage.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(msg: RemoteMessage) {}
}
