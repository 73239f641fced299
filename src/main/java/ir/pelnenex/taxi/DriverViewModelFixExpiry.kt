package ir.pelnenex.taxi

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun clearMyLocationWhenFixExpires(
    fixElapsedNanos: Long,
    viewModel: DriverViewModel
) {
    // Wait until just over 30 s have passed since the fix, then clear it.
    val remaining = (DriverLocationTiming.MAX_FIX_AGE_MS + 1) - (SystemClock.elapsedRealtimeNanos() - fixElapsedNanos) / 1_000_000L
    // E.g. fix 12 s old: 30001 − 12000 = 18001 ms; fixes over 30 s old wait 1 ms.
    delay(remaining.coerceAtLeast(1L))
    viewModel._localState.update { it.copy(myLocation = null) }
}
