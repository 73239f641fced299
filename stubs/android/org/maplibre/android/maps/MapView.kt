// Plain stand-in for MapLibre's MapView: the real one renders tiles with native code that cannot
// run on the JVM under Robolectric. This one is a plain View that fills itself with a solid map
// background and reports a tap as the map point under the finger, so tests can pick a point.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

class MapView(context: Context) : View(context) {
    /** The map behind this view; it exists from the start, as the stand-in loads nothing. */
    val map = MapLibreMap()
    private var destroyed = false

    init {
        isClickable = true
    }

    @Suppress("UNUSED_PARAMETER")
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {
        destroyed = true
    }

    /** Like the real view, the map is handed over later on the main thread, never inside this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFFF0F1EE.toInt())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val density = resources.displayMetrics.density
            map.click(map.pointAt((event.x - width / 2f) / density, (event.y - height / 2f) / density))
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
