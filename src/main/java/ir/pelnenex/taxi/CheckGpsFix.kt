/*
 * Works out a GPS health status and a message for it, and writes both into Compose states.
 * checkGpsFix checks its cases in a fixed order: a corrected pin comes first, then missing
 * permission, then location switched off. Only after those does it wait, up to a timeout, for a
 * fix from currentHealthLocation. That helper returns a last known fix if one is still fresh, and
 * otherwise asks a single provider for one new fix. A fix counts as usable only if it has an
 * accuracy that passes, valid coordinates and a fresh timestamp.
 */
package ir.pelnenex.taxi

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun checkGpsFix(
    hasFineLocation: Boolean,
    hasCoarseLocation: Boolean,
    locationEnabled: Boolean,
    correctedLocation: MapPoint?,
    gpsStatus: MutableState<HealthStatus>,
    gpsText: MutableState<String>,
    context: Context,
) {
    // A corrected pin takes priority over any device fix, so permission and location settings are
    // never checked and the result is INFO rather than OK.
    if (correctedLocation != null) {
        gpsStatus.value = HealthStatus.INFO
        gpsText.value =
            "پین اصلاح‌شده مبنای سفر و مسیریاب است؛ با جابه‌جایی، آن را به‌روز کنید یا به موقعیت گوشی برگردید."
        return
    }
    if (!hasFineLocation && !hasCoarseLocation) {
        gpsStatus.value = HealthStatus.WARNING
        gpsText.value = "برای دریافت موقعیت، مجوز برنامه را فعال کنید."
        return
    }
    if (!locationEnabled) {
        gpsStatus.value = HealthStatus.WARNING
        gpsText.value = "موقعیت مکانی گوشی خاموش است."
        return
    }

    try {
        // If the wait runs past ACQUIRE_TIMEOUT_MS, withTimeoutOrNull gives null, which makes the
        // fix unusable and the status WARNING.
        val location: Location? = withTimeoutOrNull(DriverLocationTiming.ACQUIRE_TIMEOUT_MS) { currentHealthLocation(context) }
        // The && chain stops early, so accuracy is read only after hasAccuracy confirms it.
        // Freshness compares the fix's elapsed-realtime stamp with the current value of the same
        // boot clock.
        val usable = location != null &&
            location.hasAccuracy() &&
            isUsableAccuracy(location.accuracy) &&
            areValidCoordinates(location.latitude, location.longitude) &&
            isFreshGpsFix(location.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())

        gpsStatus.value = if (usable) HealthStatus.OK else HealthStatus.WARNING
        gpsText.value = if (usable) {
            "موقعیت تازه با دقت قابل قبول از گوشی دریافت شد."
        } else {
            "موقعیت تازه دریافت نشد؛ فضای باز را امتحان کنید یا از اصلاح پین استفاده کنید."
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that stopping the caller's coroutine is not reported as a
        // WARNING by the catch-all below.
        throw error
    } catch (_: Exception) {
        gpsStatus.value = HealthStatus.WARNING
        gpsText.value = "بررسی موقعیت انجام نشد؛ دوباره تلاش کنید."
    }
}

/**
 * The freshest last known fix when it is still fresh, otherwise one new fix from the GPS provider
 * (or the network one when GPS is off). Callers check the permission first and bound the wait.
 */
@SuppressLint("MissingPermission")
internal suspend fun currentHealthLocation(context: Context): Location? {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val providers = manager.getProviders(true)
    // Each enabled provider is read on its own inside runCatching, so one provider that throws
    // doesn't lose the others. The newest fix by elapsed realtime is kept.
    val last = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.elapsedRealtimeNanos }
    if (last != null && isFreshGpsFix(last.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos())) return last
    // GPS is preferred over network. If neither is enabled, the stale last fix, which may be null,
    // is returned without waiting.
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .firstOrNull { it in providers } ?: return last
    return suspendCancellableCoroutine { continuation ->
        val cancel = CancellationSignal()
        // Cancelling the coroutine, for example through the caller's timeout, also cancels the
        // pending location request.
        continuation.invokeOnCancellation { cancel.cancel() }
        // The callback runs on the main executor and resumes only while the continuation is still
        // active, so a result that arrives after cancellation is ignored.
        LocationManagerCompat.getCurrentLocation(
            manager, provider, cancel, ContextCompat.getMainExecutor(context),
        ) { location -> if (continuation.isActive) continuation.resume(location) }
    }
}
