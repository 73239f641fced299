package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to source anew, and every state yields one emission.
 */
class DriverViewModelActiveTripInfoFlow(private val source: Flow<DriverUiState>) : Flow<TripOffer?> {
    override suspend fun collect(collector: FlowCollector<TripOffer?>) {
        source.collect(DriverViewModelActiveTripInfoCollector(collector))
    }
}
