// Plain stand-in for MapLibre's LatLng (the real SDK ships a native renderer that cannot run here).
package org.maplibre.android.geometry

data class LatLng(var latitude: Double, var longitude: Double)
