package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class GpsTrackingFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is cast to DriverUiState; a mismatched value throws ClassCastException.
        unsafeFlow.emit((value as DriverUiState).isGpsTracking)
    }
}
