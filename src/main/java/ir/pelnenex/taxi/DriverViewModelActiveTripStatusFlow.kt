package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to source anew, and unchanged statuses emit again.
 */
class DriverViewModelActiveTripStatusFlow(private val source: Flow<DriverUiState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(DriverViewModelActiveTripStatusCollector(collector))
    }
}
