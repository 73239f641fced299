/*
 * Refetches the active trip and merges it into the view model, then updates the driver location
 * and handles terminal statuses. Generation and trip id are checked before and after the network
 * call, so a stale result is dropped.
 */
package ir.pelnenex.taxi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun refreshTripRequest(model: PassengerTripViewModel, generation: Long, tripId: Int) {
    if (generation != model.trackingGeneration) return
    val activeTrip = model._state.value.activeTrip
    if (activeTrip == null || activeTrip.id != tripId) return
    val termStr = model._state.value.activeTrip?.status
    if (isTerminalTripStatus(termStr ?: "")) return
    // Set before the request, so it moves even when the call fails or returns early.
    model.lastTripRefreshMs = System.nanoTime() / 1_000_000L
    try {
        // If the location revision changes during the request, a newer location arrived, so the
        // fetched one is skipped.
        val revBefore = model.locationRevision
        val sent = System.nanoTime()
        val outcome = model.trips.getTrip(model.token, tripId)
        if (!outcome.isSuccessful || generation != model.trackingGeneration) return
        val fresh = model._state.value.activeTrip ?: return
        if (fresh.id != tripId) return
        val body = outcome.body()
        if (body != null) {
            model._state.update { it.copy(activeTrip = body) }
            if (isTerminalTripStatus(body.status)) {
                model.applyDriverLocation(null)
            } else if (revBefore == model.locationRevision) {
                // Passes the request's elapsed time in seconds, e.g. 250 ms gives 0.25.
                model.applyDriverLocation(body.driver_location, (System.nanoTime() - sent).toDouble() / 1e9)
            }
            // A cancelled trip goes through the status-event handler; other terminal trips just close the socket.
            if (isCancelledTrip(body.status)) {
                model.handleTripStatusEvent(body.status)
            } else if (isTerminalTripStatus(body.status)) {
                model.tripSocket?.disconnect()
                model.tripSocket = null
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}
}
