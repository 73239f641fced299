package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelMapFlow14(
    private val upstream: Flow<*>,
) : Flow<MapPoint?> {
    /**
     * A new collector wraps each collection, so concurrent collectors share no state.
     */
    override suspend fun collect(collector: FlowCollector<MapPoint?>) {
        @Suppress("UNCHECKED_CAST")
        (upstream as Flow<DriverUiState>).collect(DriverViewModelMapCollector14(collector))
    }
}
