package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelRawGpsLocationCollector(
    private val downstream: FlowCollector<MapPoint?>,
) : FlowCollector<DriverUiState> {
    /**
     * Forwards the raw GPS point for every state; null (no fix) passes through.
     */
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.rawGpsLocation)
    }
}
