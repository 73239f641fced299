package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelManualLocationFlow(
    private val upstream: Flow<DriverUiState>,
) : Flow<MapPoint?> {
    /**
     * Every upstream state yields one emission; a null location passes through.
     */
    override suspend fun collect(collector: FlowCollector<MapPoint?>) {
        upstream.collect(DriverViewModelManualLocationCollector(collector))
    }
}
