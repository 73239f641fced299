package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class MyLocationFlowCollector<T>(private val unsafeFlow: FlowCollector<MapPoint?>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null myLocation is forwarded; a non-DriverUiState value throws ClassCastException.
        unsafeFlow.emit((value as DriverUiState).myLocation)
    }
}
