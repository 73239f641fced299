// Plain stand-in for Firebase's FirebaseApp: the real app needs a google-services configuration
// and Google Play services, neither of which exists under Robolectric. It reports one default app,
// bound to the application context it was first asked with, so push registration goes ahead.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        /** One default app, as if google-services had configured it at install time. */
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(defaultApp(context))

        @Synchronized
        internal fun defaultApp(context: Context?): FirebaseApp? =
            default ?: context?.let { FirebaseApp(it.applicationContext ?: it) }?.also { default = it }
    }
}
