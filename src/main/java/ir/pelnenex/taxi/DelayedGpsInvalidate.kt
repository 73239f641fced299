package ir.pelnenex.taxi

import android.os.SystemClock
import kotlinx.coroutines.delay

// Invalidates the fix once it has expired, unless a newer fix arrived meanwhile
internal suspend fun DriverOnlineService.delayedGpsInvalidate(fixTime: Long) {
    // A fix 10,000 ms old waits 20,001 ms; the wait is never below 1 ms.
    val remaining = ((DriverLocationTiming.MAX_FIX_AGE_MS + 1) - (
            SystemClock.elapsedRealtime() - fixTime)).coerceAtLeast(1)
    delay(remaining)
    if (gpsElapsedMillis == fixTime) invalidateGps()
}
