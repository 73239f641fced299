/*
 * Forwards the ratingError of every DriverUiState, null included, to the downstream collector, one
 * emission per upstream state.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelRatingErrorCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.ratingError)
    }
}
