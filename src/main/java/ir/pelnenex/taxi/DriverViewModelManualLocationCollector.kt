/*
 * Forwards the manualLocation of every DriverUiState, including null, to the downstream collector,
 * one emission per upstream state.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelManualLocationCollector(
    private val downstream: FlowCollector<MapPoint?>,
) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.manualLocation)
    }
}
