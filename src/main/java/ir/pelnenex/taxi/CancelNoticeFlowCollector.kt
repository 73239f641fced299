package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class CancelNoticeFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values reaching here must be DriverUiState, or the cast throws ClassCastException.
        unsafeFlow.emit((value as DriverUiState).cancelNotice)
    }
}
