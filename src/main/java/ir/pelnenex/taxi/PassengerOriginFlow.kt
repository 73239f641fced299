/*
 * Lazily maps trip-state emissions to their origin; each collect wraps the caller in a new
 * PassengerOriginCollector.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PassengerOriginFlow(private val upstream: Flow<PassengerTripUiState>) : Flow<MapPoint?> {
    override suspend fun collect(collector: FlowCollector<MapPoint?>) {
        upstream.collect(PassengerOriginCollector(collector))
    }
}
