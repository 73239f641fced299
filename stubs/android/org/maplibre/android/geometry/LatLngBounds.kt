// Plain stand-in for MapLibre's LatLngBounds (the real SDK ships a native renderer that cannot run
// here). Like the real builder, build() refuses fewer than two distinct points.
package org.maplibre.android.geometry

class LatLngBounds private constructor(
    val latitudeSouth: Double,
    val latitudeNorth: Double,
    val longitudeWest: Double,
    val longitudeEast: Double,
) {
    val center: LatLng get() = LatLng((latitudeSouth + latitudeNorth) / 2, (longitudeWest + longitudeEast) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(point: LatLng): Builder = apply { points += point }

        fun build(): LatLngBounds {
            check(points.distinct().size >= 2) { "Cannot create a LatLngBounds from fewer than 2 points" }
            return LatLngBounds(
                points.minOf { it.latitude },
                points.maxOf { it.latitude },
                points.minOf { it.longitude },
                points.maxOf { it.longitude },
            )
        }
    }
}
