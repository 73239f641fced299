package ir.pelnenex.taxi

suspend fun PassengerTripViewModel.applyTripStatusEvent(generation: Long, trip: TripResponse, st: String) {
    if (generation != trackingGeneration || _state.value.activeTrip?.id != trip.id) return
    if (isTerminalTripStatus(_state.value.activeTrip?.status.orEmpty())) return
    // Only cancellations apply directly; every other status refetches the trip.
    if (isCancelledTrip(st)) handleTripStatusEvent(st) else refreshTrip(trip.id, generation)
}
