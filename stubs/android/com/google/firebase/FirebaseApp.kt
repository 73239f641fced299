// Plain stand-in for Firebase's FirebaseApp: the real app needs a google-services configuration
// and Google Play services, neither of which exists under Robolectric. It reports one default app,
// bound to the application context it was last asked with, so push registration goes ahead.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val context: Context) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        /** One default app, as if google-services had configured it at install time. */
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOfNotNull(defaultApp(context))

        /**
         * The default app; a new context (a new process or test application) replaces the one
         * kept, and null asks for the one already made.
         */
        @Synchronized
        internal fun defaultApp(context: Context?): FirebaseApp? {
            val appContext = context?.let { it.applicationContext ?: it }
            if (appContext != null && default?.context !== appContext) default = FirebaseApp(appContext)
            return default
        }
    }
}
