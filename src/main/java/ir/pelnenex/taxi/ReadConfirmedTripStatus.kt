/*
 * Reads the trip status, checking before and after the request that the token and active trip are
 * unchanged. Otherwise it throws CancellationException so stale results are dropped.
 */
package ir.pelnenex.taxi

import java.util.concurrent.CancellationException

internal suspend fun DriverOnlineService.readConfirmedTripStatus(auth: String, tripId: Int): String? {
    if (token != auth || _state.value.activeTripId != tripId) throw CancellationException()
    val status = readDriverTripStatus(trips, "Token ${auth}", tripId)
    if (token != auth || _state.value.activeTripId != tripId) throw CancellationException()
    return status
}
