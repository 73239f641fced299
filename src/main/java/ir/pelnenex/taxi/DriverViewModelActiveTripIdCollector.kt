package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelActiveTripIdCollector(
    private val collector: FlowCollector<Int?>,
) : FlowCollector<DriverUiState> {
    /**
     * A null id is passed on to the collector unchanged.
     */
    override suspend fun emit(value: DriverUiState) {
        collector.emit(value.activeTripId)
    }
}
