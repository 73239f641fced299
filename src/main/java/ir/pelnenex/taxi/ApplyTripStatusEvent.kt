/*
 * Handles a status event for the current generation's active, non-terminal trip: cancellations go
 * to the handler, anything else refreshes the trip.
 */
package ir.pelnenex.taxi

suspend fun PassengerTripViewModel.applyTripStatusEvent(generation: Long, trip: TripResponse, status: String) {
    if (generation != trackingGeneration || _state.value.activeTrip?.id != trip.id) return
    if (isTerminalTripStatus(_state.value.activeTrip?.status.orEmpty())) return
    if (isCancelledTrip(status)) handleTripStatusEvent(status) else refreshTrip(trip.id, generation)
}
