package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelMapFlow17(
    private val upstream: Flow<*>,
) : Flow<Boolean> {
    /**
     * Each collect call re-collects upstream; this class holds no cached value.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        @Suppress("UNCHECKED_CAST")
        (upstream as Flow<DriverUiState>).collect(DriverViewModelMapCollector17(collector))
    }
}
