/*
 * Turns a DriverUiState flow into a flow of isOnline flags; each collect call starts a fresh
 * upstream collection.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OnlineFlow(private val upstream: Flow<DriverUiState>) : Flow<Boolean> {
    // Delegate to OnlineFlowCollector
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OnlineFlowCollector(collector))
    }
}
