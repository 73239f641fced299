/*
 * Forwards only ratingError of each PassengerTripUiState to the downstream collector, nulls
 * included.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class RatingErrorCollector(private val downstream: FlowCollector<String?>) : FlowCollector<PassengerTripUiState> {
    override suspend fun emit(value: PassengerTripUiState) {
        downstream.emit(value.ratingError)
    }
}
