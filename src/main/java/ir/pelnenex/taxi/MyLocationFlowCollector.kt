/*
 * Hands the myLocation point of each DriverUiState to a downstream collector of nullable MapPoint
 * values, keeping upstream order.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class MyLocationFlowCollector(private val downstream: FlowCollector<MapPoint?>) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        // A null myLocation is forwarded.
        downstream.emit(value.myLocation)
    }
}
