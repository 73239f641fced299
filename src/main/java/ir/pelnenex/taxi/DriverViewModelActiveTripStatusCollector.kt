package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelActiveTripStatusCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<DriverUiState> {
    /**
     * A null status is forwarded as is, and no default replaces it.
     */
    override suspend fun emit(value: DriverUiState) {
        collector.emit(value.activeTripStatus)
    }
}
