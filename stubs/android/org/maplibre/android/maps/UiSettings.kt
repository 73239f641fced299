// Plain stand-in for MapLibre's UiSettings (the real SDK ships a native renderer that cannot run
// here).
package org.maplibre.android.maps

class UiSettings internal constructor() {
    internal var gesturesEnabled: Boolean = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        gesturesEnabled = enabled
    }
}
