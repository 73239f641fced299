// Plain stand-in for Firebase Cloud Messaging's client: there is no push service here. The token it
// hands out is made once per install (a random id kept in the app's preferences), the way FCM's
// registration token is stable for an installation.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** Fails, like the real client, while no FirebaseApp exists yet. */
    val token: Task<String>
        get() {
            val app = FirebaseApp.defaultApp(null)
                ?: return Tasks.forException(IllegalStateException("Default FirebaseApp is not initialized"))
            val prefs = app.context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            val stored = synchronized(this) {
                prefs.getString(KEY_TOKEN, null) ?: "fcm-${UUID.randomUUID()}".also {
                    prefs.edit().putString(KEY_TOKEN, it).commit()
                }
            }
            return Tasks.forResult(stored)
        }

    companion object {
        private const val PREFS = "firebase_messaging_standin"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
