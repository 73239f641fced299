/*
 * Applies a driver location snapshot only for the current generation's active, non-terminal trip,
 * bumping the location revision first.
 */
package ir.pelnenex.taxi

fun PassengerTripViewModel.applyDriverSnapshot(generation: Long, trip: TripResponse, snapshot: DriverLocationSnapshot) {
    if (generation != trackingGeneration || _state.value.activeTrip?.id != trip.id) return
    if (isTerminalTripStatus(_state.value.activeTrip?.status.orEmpty())) return
    locationRevision++
    applyDriverLocation(snapshot)
}
