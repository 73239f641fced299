/*
 * Passes isGpsTracking from every DriverUiState to the downstream collector, in the order the
 * states arrive.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class GpsTrackingFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.isGpsTracking)
    }
}
