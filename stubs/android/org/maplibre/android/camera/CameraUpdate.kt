// Plain stand-in for MapLibre's CameraUpdate (the real SDK ships a native renderer that cannot run
// here). It only carries what the stand-in map needs to place its camera.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraUpdate internal constructor(
    val target: LatLng?,
    val zoom: Double?,
    val bounds: LatLngBounds?,
)
