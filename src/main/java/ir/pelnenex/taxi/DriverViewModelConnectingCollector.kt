package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelConnectingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DriverUiState> {
    /**
     * Forwards the connecting flag for every state, repeats included.
     */
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.isConnecting)
    }
}
