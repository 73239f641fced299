/*
 * Merges an incoming chat message into state unless its tracking generation is stale, flagging
 * unread chat for non-passenger senders.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.update

fun PassengerTripViewModel.applyChatMessage(generation: Long, message: ChatMessage) {
    if (generation != trackingGeneration) return
    _state.update { current -> current.copy(chatMessages = mergeChatMessages(current.chatMessages, listOf(message))) }
    if (message.sender_role != "passenger") _state.update { it.copy(hasUnreadChat = true) }
}
