package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to source anew, and repeated ids are not filtered.
 */
class DriverViewModelActiveTripIdFlow(private val source: Flow<DriverUiState>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect(DriverViewModelActiveTripIdCollector(collector))
    }
}
