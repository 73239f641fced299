/*
 * Exposes the isGpsTracking flag of each upstream DriverUiState as a cold Boolean flow; equal
 * consecutive values are all re-emitted.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GpsTrackingFlow(private val upstream: Flow<DriverUiState>) : Flow<Boolean> {
    // Delegate to GpsTrackingFlowCollector
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GpsTrackingFlowCollector(collector))
    }
}
