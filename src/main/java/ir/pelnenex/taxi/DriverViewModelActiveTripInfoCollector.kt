package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelActiveTripInfoCollector(
    private val collector: FlowCollector<TripOffer?>,
) : FlowCollector<DriverUiState> {
    /**
     * Emits once per source state, even when the trip info is unchanged.
     */
    override suspend fun emit(value: DriverUiState) {
        collector.emit(value.activeTripInfo)
    }
}
