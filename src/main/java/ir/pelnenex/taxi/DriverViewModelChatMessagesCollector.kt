package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelChatMessagesCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
) : FlowCollector<DriverUiState> {
    /**
     * Forwards the list from the state unchanged, and empty lists are emitted too.
     */
    override suspend fun emit(value: DriverUiState) {
        collector.emit(value.chatMessages)
    }
}
