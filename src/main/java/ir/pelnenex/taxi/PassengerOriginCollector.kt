/*
 * Forwards only the origin of each PassengerTripUiState to the downstream collector, nulls
 * included.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class PassengerOriginCollector(private val downstream: FlowCollector<MapPoint?>) : FlowCollector<PassengerTripUiState> {
    override suspend fun emit(value: PassengerTripUiState) {
        downstream.emit(value.origin)
    }
}
