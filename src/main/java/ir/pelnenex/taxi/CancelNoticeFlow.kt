/*
 * Maps each DriverUiState from the upstream flow to its cancelNotice flag, collecting upstream
 * only while this flow is collected.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CancelNoticeFlow(private val upstream: Flow<DriverUiState>) : Flow<Boolean> {
    // Delegate to CancelNoticeFlowCollector
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CancelNoticeFlowCollector(collector))
    }
}
