/*
 * Forwards only the ratingLoading flag of each PassengerTripUiState to the downstream collector,
 * unchanged.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class RatingLoadingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<PassengerTripUiState> {
    override suspend fun emit(value: PassengerTripUiState) {
        downstream.emit(value.ratingLoading)
    }
}
