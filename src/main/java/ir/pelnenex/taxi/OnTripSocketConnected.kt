/*
 * When the socket connects for the current generation's active trip, marks it connected, loads
 * chat history and starts a trip refresh job.
 */
package ir.pelnenex.taxi

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun PassengerTripViewModel.onTripSocketConnected(generation: Long, trip: TripResponse) {
    if (generation != trackingGeneration || _state.value.activeTrip?.id != trip.id) return
    socketConnected = true
    loadChatHistory(trip.id)
    refreshJob = viewModelScope.launch { refreshTrip(trip.id, generation) }
}
