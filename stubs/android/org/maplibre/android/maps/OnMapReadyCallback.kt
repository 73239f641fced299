// Plain stand-in for MapLibre's OnMapReadyCallback (the real SDK ships a native renderer that
// cannot run here).
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(mapLibreMap: MapLibreMap)
}
