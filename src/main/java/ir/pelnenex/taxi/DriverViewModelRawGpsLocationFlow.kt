/*
 * Exposes a MapPoint? flow over DriverUiState. Each collect call starts a new collection of
 * upstream and sends every state through DriverViewModelRawGpsLocationCollector to the caller.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelRawGpsLocationFlow(
    private val upstream: Flow<DriverUiState>,
) : Flow<MapPoint?> {
    override suspend fun collect(collector: FlowCollector<MapPoint?>) {
        upstream.collect(DriverViewModelRawGpsLocationCollector(collector))
    }
}
