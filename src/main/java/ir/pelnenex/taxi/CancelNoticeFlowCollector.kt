/*
 * Forwards each received DriverUiState's cancelNotice to the downstream collector, one value per
 * state, without filtering repeats.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class CancelNoticeFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        downstream.emit(value.cancelNotice)
    }
}
