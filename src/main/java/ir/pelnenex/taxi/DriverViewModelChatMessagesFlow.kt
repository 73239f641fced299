package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect subscribes to source anew, and identical message lists emit again.
 */
class DriverViewModelChatMessagesFlow(private val source: Flow<DriverUiState>) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        source.collect(DriverViewModelChatMessagesCollector(collector))
    }
}
