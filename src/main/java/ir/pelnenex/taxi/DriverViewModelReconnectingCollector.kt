/*
 * Forwards the isReconnecting of every DriverUiState to the downstream collector without
 * filtering, so repeated values are emitted again.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelReconnectingCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.isReconnecting)
    }
}
