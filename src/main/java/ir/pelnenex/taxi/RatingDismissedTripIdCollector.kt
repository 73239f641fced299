/*
 * Forwards only ratingDismissedTripId of each PassengerTripUiState to the downstream collector,
 * nulls included.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class RatingDismissedTripIdCollector(private val downstream: FlowCollector<Int?>) : FlowCollector<PassengerTripUiState> {
    override suspend fun emit(value: PassengerTripUiState) {
        downstream.emit(value.ratingDismissedTripId)
    }
}
