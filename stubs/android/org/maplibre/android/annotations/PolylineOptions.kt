// Plain stand-in for MapLibre's PolylineOptions (the real SDK ships a native renderer that cannot
// run here).
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color: Int = 0
        private set
    var width: Float = 0f
        private set

    fun addAll(points: Iterable<LatLng>): PolylineOptions = apply { this.points += points }

    fun color(color: Int): PolylineOptions = apply { this.color = color }

    fun width(width: Float): PolylineOptions = apply { this.width = width }
}
