/*
 * Forwards pendingRatingTripId of each DriverUiState downstream; a null id is emitted, not
 * skipped.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class PendingRatingTripIdFlowCollector(private val downstream: FlowCollector<Int?>) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.pendingRatingTripId)
    }
}
