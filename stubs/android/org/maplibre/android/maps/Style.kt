// Plain stand-in for MapLibre's Style (the real SDK ships a native renderer that cannot run here).
// The style JSON is kept, not parsed: nothing is drawn from it.
package org.maplibre.android.maps

class Style internal constructor(val json: String) {
    class Builder {
        internal var json: String = ""
            private set

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
