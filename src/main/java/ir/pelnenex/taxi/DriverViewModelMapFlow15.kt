package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelMapFlow15(
    private val upstream: Flow<*>,
) : Flow<MapPoint?> {
    /**
     * The upstream must emit DriverUiState values; any other value fails with ClassCastException.
     */
    override suspend fun collect(collector: FlowCollector<MapPoint?>) {
        @Suppress("UNCHECKED_CAST")
        (upstream as Flow<DriverUiState>).collect(DriverViewModelMapCollector15(collector))
    }
}
