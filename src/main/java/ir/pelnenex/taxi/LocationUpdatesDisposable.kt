package ir.pelnenex.taxi

import android.annotation.SuppressLint
import android.os.Looper
import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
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

/**
 * Starts the screen's own GPS feed into [vm]; the result, returned from a DisposableEffect,
 * stops it. Without location permission nothing is requested.
 */
@SuppressLint("MissingPermission")
internal fun requestDriverLocationUpdates(
    fusedLocationClient: FusedLocationProviderClient,
    vm: DriverViewModel,
): DisposableEffectResult {
    val disposed = Ref.BooleanRef()
    val callback = DriverLocationCallback(disposed, vm)
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, DriverLocationTiming.UPDATE_INTERVAL_MS)
        .setMinUpdateIntervalMillis(DriverLocationTiming.MIN_UPDATE_INTERVAL_MS)
        .build()
    try {
        fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
    } catch (_: SecurityException) {
    }
    return LocationUpdatesDisposable(disposed, fusedLocationClient, callback)
}
