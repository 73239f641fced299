// Plain stand-in for MapLibre's entry point: the real SDK loads a native renderer that cannot run
// on the JVM under Robolectric. Only the member the app calls is here.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /** The real call initialises the native library once per process; here it only returns. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): MapLibre = instance
    }
}
