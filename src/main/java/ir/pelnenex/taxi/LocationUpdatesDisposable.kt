package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import kotlin.jvm.internal.Ref

internal class LocationUpdatesDisposable(
    private val disposed: Ref.BooleanRef,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val callback: LocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is raised before updates are removed, so a callback already running sees it and
        // skips its update.
        disposed.element = true
        fusedLocationClient.removeLocationUpdates(callback)
    }
}
