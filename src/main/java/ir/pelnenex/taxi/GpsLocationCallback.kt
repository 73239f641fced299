/*
 * Forwards fused location events to DriverOnlineService only while this object is the service's
 * current locationCallback, so deliveries to a replaced callback are ignored. Availability hints
 * set providerAvailable and refresh location state. Results go to updateGps only when
 * isFreshGpsFix accepts the last location.
 */
package ir.pelnenex.taxi

import android.os.SystemClock
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

internal class GpsLocationCallback(
    private val service: DriverOnlineService
) : LocationCallback() {
    override fun onLocationAvailability(availability: LocationAvailability) {
        if (service.locationCallback !== this) return
        service.providerAvailable = availability.isLocationAvailable
        service.refreshLocationState()
        service.logLocationTiming("availability_hint")
    }

    override fun onLocationResult(result: LocationResult) {
        if (service.locationCallback !== this) return
        val location = result.lastLocation ?: return
        if (!isFreshGpsFix(location.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())) return
        service.updateGps(
            location.latitude,
            location.longitude,
            if (location.hasBearing()) location.bearing else null,
            location.elapsedRealtimeNanos,
            if (location.hasAccuracy()) location.accuracy else Float.NaN
        )
    }
}
