/*
 * Sends tripActionError of each DriverUiState downstream, including null, with one emission per
 * state.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class TripActionErrorFlowCollector(private val downstream: FlowCollector<String?>) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.tripActionError)
    }
}
