// Plain stand-in for MapLibre's CameraUpdateFactory (the real SDK ships a native renderer that
// cannot run here). Padding is accepted and ignored, as the stand-in draws no map.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate = CameraUpdate(latLng, zoom, null)

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int): CameraUpdate =
        CameraUpdate(null, null, bounds)
}
