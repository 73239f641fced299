/*
 * Ends a location subscription when its Compose effect leaves. It raises the shared disposed flag
 * before removing the callback from the fused client, so DriverLocationCallback ignores any result
 * delivered during or after removal.
 */
package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import java.util.concurrent.atomic.AtomicBoolean

internal class LocationUpdatesDisposable(
    private val disposed: AtomicBoolean,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val callback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        disposed.set(true)
        fusedLocationClient.removeLocationUpdates(callback)
    }
}
