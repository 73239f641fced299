// Plain stand-in for MapLibre's MarkerOptions (the real SDK ships a native renderer that cannot
// run here).
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng): MarkerOptions = apply { this.position = position }

    fun title(title: String): MarkerOptions = apply { this.title = title }
}
