/*
 * One chat message with its id, sender role, text and optional timestamp.
 */
package ir.pelnenex.taxi

data class ChatMessage(
    val id: Int, val sender_role: String, val text: String, val created_at: String?,
)
