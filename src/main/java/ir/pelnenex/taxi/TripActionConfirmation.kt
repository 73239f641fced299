package ir.pelnenex.taxi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Polls every 750 ms for up to 20 seconds; null means no forward or terminal change arrived.
 */
internal suspend fun awaitTripStatusChange(
    previous: String?,
    readStatus: suspend () -> String?,
): String? = withTimeoutOrNull(20_000) {
    while (true) {
        delay(750)
        try {
            val polled = readStatus()
            val changedForward =
                polled != null && polled != previous &&
                    (polled in setOf("accepted", "arrived", "started", "completed") ||
                        isTerminalTripStatus(polled))
            if (changedForward) return@withTimeoutOrNull polled
        } catch (error: CancellationException) {
            // Rethrown so the timeout's cancellation stops the loop rather than being swallowed.
            throw error
        } catch (_: Exception) {
            // Failed reads are ignored; polling continues until a changed status arrives or the timeout ends.
        }
    }
    @Suppress("UNREACHABLE_CODE")
    null
}

internal suspend fun readDriverTripStatus(
    trips: TripRepository,
    token: String,
    tripId: Int,
): String? {
    val activeResponse = trips.getDriverActiveTrip(token)
    if (!activeResponse.isSuccessful) return null
    val payload = activeResponse.body()
    if (payload != null && payload.active && payload.trip_id == tripId) return payload.status

    // Reached only when this trip is not the active one (an empty body means no active trip);
    // only terminal history entries count.
    val historyResponse = trips.tripHistory(token)
    if (!historyResponse.isSuccessful) return null
    return historyResponse.body()?.firstOrNull { item ->
        item.id == tripId && isTerminalTripStatus(item.status)
    }?.status
}

/**
 * False for a null or unlisted current; "arrived" (1) to "started" (2) is true.
 */
internal fun isForwardDriverStatus(current: String?, incoming: String): Boolean {
    val order = listOf("accepted", "arrived", "started", "completed")
    val currentIndex = order.indexOf(current)
    val incomingIndex = order.indexOf(incoming)
    return currentIndex >= 0 && incomingIndex > currentIndex
}
