package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class PendingRatingTripIdFlowCollector<T>(private val unsafeFlow: FlowCollector<Int?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only DriverUiState values are accepted; anything else throws ClassCastException.
        unsafeFlow.emit((value as DriverUiState).pendingRatingTripId)
    }
}
