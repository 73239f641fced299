package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the flag for every state, so repeated false values reach downstream.
 */
class DriverViewModelUnreadChatCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<DriverUiState> {
    override suspend fun emit(value: DriverUiState) {
        collector.emit(value.hasUnreadChat)
    }
}
