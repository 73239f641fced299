/*
 * Filters fused location results and forwards fresh fixes to DriverViewModel as the driver's own
 * MapPoint. The disposed flag is shared with LocationUpdatesDisposable, which silences results
 * that arrive after teardown.
 */
package ir.pelnenex.taxi

import android.os.SystemClock
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.util.concurrent.atomic.AtomicBoolean

internal class DriverLocationCallback(
    private val disposed: AtomicBoolean,
    private val vm: DriverViewModel
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // The flag is checked first, so a result already queued when dispose runs never reaches
        // the view model.
        if (disposed.get()) return

        result.lastLocation?.let { loc ->
            if (!isFreshGpsFix(loc.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())) {
                return
            }
            vm.updateMyLocation(
                MapPoint(
                    lat = loc.latitude,
                    lng = loc.longitude,
                    label = "موقعیت من",
                    heading = loc.bearing
                ),
                fixElapsedRealtimeNanos = loc.elapsedRealtimeNanos,
                accuracyMeters = if (loc.hasAccuracy()) loc.accuracy else Float.NaN
            )
        }
    }
}
