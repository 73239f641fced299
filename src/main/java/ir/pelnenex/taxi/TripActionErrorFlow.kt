/*
 * Projects each upstream DriverUiState onto its tripActionError text, yielding a cold String? flow
 * that emits on every state.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TripActionErrorFlow(private val upstream: Flow<DriverUiState>) : Flow<String?> {
    // Delegate to TripActionErrorFlowCollector
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(TripActionErrorFlowCollector(collector))
    }
}
