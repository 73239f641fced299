package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelMapFlow18(
    private val upstream: Flow<*>,
) : Flow<String?> {
    /**
     * The upstream must emit DriverUiState; anything else throws ClassCastException on emit.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        @Suppress("UNCHECKED_CAST")
        (upstream as Flow<DriverUiState>).collect(DriverViewModelMapCollector18(collector))
    }
}
