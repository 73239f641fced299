/*
 * Holds location timing constants in milliseconds and decides when to ask for a fresh fix.
 */
package ir.pelnenex.taxi

internal object DriverLocationTiming {
    const val UPDATE_INTERVAL_MS = 5_000L
    const val MIN_UPDATE_INTERVAL_MS = 2_000L
    const val IDLE_PING_MS = 10_000L
    const val TRIP_PING_MS = 4_000L
    const val ACQUIRE_TIMEOUT_MS = 8_000L
    const val ACQUIRE_RETRY_MS = 5_000L
    const val MAX_FIX_AGE_MS = 30_000L
    const val REACQUIRE_AFTER_MS = 15_000L

    /**
     * Both limits must pass. Example: a fix 20 s old with the last request 3 s ago gives false.
     */
    fun needsFreshRequest(now: Long, fixMillis: Long?, lastRequest: Long?): Boolean =
        (fixMillis == null || now - fixMillis >= REACQUIRE_AFTER_MS) &&
            (lastRequest == null || now - lastRequest >= UPDATE_INTERVAL_MS)
}
