package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class TripActionErrorFlowCollector<T>(private val unsafeFlow: FlowCollector<String?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked against T; non-DriverUiState values throw ClassCastException.
        unsafeFlow.emit((value as DriverUiState).tripActionError)
    }
}
