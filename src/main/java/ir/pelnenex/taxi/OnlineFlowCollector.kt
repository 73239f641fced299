package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class OnlineFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T must be DriverUiState at runtime; other values throw ClassCastException.
        unsafeFlow.emit((value as DriverUiState).isOnline)
    }
}
