package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelMapFlow16(
    private val upstream: Flow<*>,
) : Flow<Boolean> {
    /**
     * Untyped upstream is accepted; non-DriverUiState emissions fail with ClassCastException at
     * emit.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        @Suppress("UNCHECKED_CAST")
        (upstream as Flow<DriverUiState>).collect(DriverViewModelMapCollector16(collector))
    }
}
