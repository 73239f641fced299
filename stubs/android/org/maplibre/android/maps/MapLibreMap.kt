// Plain stand-in for MapLibre's MapLibreMap (the real SDK ships a native renderer that cannot run
// here). It keeps the camera, markers and lines the app sets, so a click on the stand-in MapView
// can be turned into a map point and a test can read what the map would show.
package org.maplibre.android.maps

import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.cos
import kotlin.math.pow

class MapLibreMap internal constructor() {
    val uiSettings = UiSettings()
    var style: Style? = null
        private set
    var cameraTarget = LatLng(0.0, 0.0)
        private set
    var zoom = 1.0
        private set
    val markers = mutableListOf<MarkerOptions>()
    val polylines = mutableListOf<PolylineOptions>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.json)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun moveCamera(update: CameraUpdate) {
        update.target?.let { cameraTarget = it }
        update.zoom?.let { zoom = it }
        update.bounds?.let { cameraTarget = it.center }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions) {
        markers += options
    }

    fun addPolyline(options: PolylineOptions) {
        polylines += options
    }

    fun clear() {
        markers.clear()
        polylines.clear()
    }

    /** Web-Mercator-like scale: at zoom z one dp spans 360 / (256 * 2^z) degrees of longitude. */
    internal fun pointAt(dxDp: Float, dyDp: Float): LatLng {
        val degreesPerDp = 360.0 / (256.0 * 2.0.pow(zoom))
        return LatLng(
            cameraTarget.latitude - dyDp * degreesPerDp * cos(Math.toRadians(cameraTarget.latitude)),
            cameraTarget.longitude + dxDp * degreesPerDp,
        )
    }

    internal fun click(point: LatLng) {
        clickListeners.toList().any { it.onMapClick(point) }
    }
}
