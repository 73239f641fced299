/*
 * Projects each DriverUiState onto pendingRatingTripId as a cold Int? flow; null ids pass through
 * unchanged.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PendingRatingTripIdFlow(private val upstream: Flow<DriverUiState>) : Flow<Int?> {
    // Delegate to PendingRatingTripIdFlowCollector
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(PendingRatingTripIdFlowCollector(collector))
    }
}
