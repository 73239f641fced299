/*
 * Forwards MapView lifecycle calls so that onStart, onResume, onPause and onStop each run once per
 * transition. Resume implies start, and stop implies pause. Once destroyed is set, start and
 * resume do nothing, but pause and stop still run.
 */
package ir.pelnenex.taxi

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class VectorMapState {
    var map: MapLibreMap? = null
    var destroyed: Boolean = false
    var started: Boolean = false
    var resumed: Boolean = false
    var lastRecenter: Int = 0
    var lastFit: Int = 0
    var points: List<MapPoint>? = null
    var route: List<MapPoint>? = null

    fun start(view: MapView) {
        if (destroyed || started) return
        view.onStart()
        started = true
    }

    fun resume(view: MapView) {
        start(view)
        if (destroyed || resumed) return
        view.onResume()
        resumed = true
    }

    fun pause(view: MapView) {
        if (!resumed) return
        view.onPause()
        resumed = false
    }

    fun stop(view: MapView) {
        pause(view)
        if (!started) return
        view.onStop()
        started = false
    }
}
