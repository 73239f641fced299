package ir.pelnenex.taxi

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Ticks once a second while this trip stays the active, non-terminal one: expires stale driver locations and refreshes the trip when due.
suspend fun PassengerTripViewModel.runTrackingLoop(generation: Long, trip: TripResponse) {
    while (currentCoroutineContext().isActive && generation == trackingGeneration) {
        // Stops when another trip has replaced this one.
        if (_state.value.activeTrip?.id != trip.id) break
        val status = _state.value.activeTrip?.status
        if (isTerminalTripStatus(status.orEmpty())) break
        delay(1_000)
        // Milliseconds from nanoTime are unaffected by wall-clock changes; once the deadline
        // passes, the stale driver location is cleared.
        if (System.nanoTime() / 1_000_000 >= driverLocationDeadline) applyDriverLocation(null)
        if (foreground && tripRefreshDue(System.nanoTime() / 1_000_000, lastTripRefreshMs, socketConnected)) refreshTrip(trip.id, generation)
    }
}
