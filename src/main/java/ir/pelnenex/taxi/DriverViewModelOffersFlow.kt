package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to source anew, and equal successive offer lists still emit.
 */
class DriverViewModelOffersFlow(private val source: Flow<DriverUiState>) : Flow<List<TripOffer>> {
    override suspend fun collect(collector: FlowCollector<List<TripOffer>>) {
        source.collect(DriverViewModelOffersCollector(collector))
    }
}
