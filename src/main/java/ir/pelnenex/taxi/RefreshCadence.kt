package ir.pelnenex.taxi

/** Pure refresh-cadence decisions. */

/** Delay before the next nearby-taxi refresh: shorter once the user has moved. */
fun nearbyRefreshDelay(moved: Boolean): Long = if (moved) 15_000L else 30_000L

/**
 * Trip poll tick: due only once the time since the last poll has reached the
 * applicable cadence — 3s while not connected, 30s once connected.
 */
fun tripRefreshDue(nowMs: Long, lastMs: Long, connected: Boolean): Boolean =
    nowMs - lastMs >= (if (connected) 30_000L else 3_000L)
