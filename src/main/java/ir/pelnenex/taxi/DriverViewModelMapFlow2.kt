package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelMapFlow2(
    private val upstream: Flow<*>,
) : Flow<Boolean> {
    /**
     * Collection runs in the caller's coroutine; cancelling it stops upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        @Suppress("UNCHECKED_CAST")
        (upstream as Flow<DriverUiState>).collect(DriverViewModelMapCollector2(collector))
    }
}
