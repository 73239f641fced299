package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelOffersCollector(
    private val collector: FlowCollector<List<TripOffer>>,
) : FlowCollector<DriverUiState> {
    /**
     * Suspends until downstream handles the list, so the source waits as well.
     */
    override suspend fun emit(value: DriverUiState) {
        collector.emit(value.offers)
    }
}
