/*
 * Merges two chat message lists, drops duplicates, and orders the result by parsed ISO-8601 send
 * time; a separate helper decides which trip statuses end a trip.
 */
package ir.pelnenex.taxi

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Captures date, time, an optional fraction of up to nine digits, and an optional Z or ±HH[:]MM
 * offset.
 */
private val chatTimePattern = Regex(
    """^(\d{4}-\d{2}-\d{2})[Tt ](\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?([Zz]|[+-]\d{2}:?\d{2})?$"""
)

fun isTerminalTripStatus(status: String): Boolean =
    status == "completed" || status == "no_driver" ||
        status == "cancelled" || status.startsWith("cancelled_by_")

/** زمان پیام به صورت ISO-8601؛ بدون offset به‌عنوان UTC خوانده می‌شود و در صورت عدم تطابق null. */
private fun chatTime(raw: String?): ChatTime? {
    val match = chatTimePattern.matchEntire(raw?.trim().orEmpty()) ?: return null
    return try {
        val offsetSeconds = match.groupValues[4].takeIf { it.isNotEmpty() }?.let { offset ->
            if (offset.equals("Z", ignoreCase = true)) 0 else {
                val compact = offset.substring(1).replace(":", "")
                val hours = compact.substring(0, 2).toInt()
                val minutes = compact.substring(2, 4).toInt()
                // An offset beyond 23:59 rejects the whole timestamp instead of clamping it.
                if (hours > 23 || minutes > 59) return null
                val seconds = hours * 3600 + minutes * 60
                if (offset[0] == '-') -seconds else seconds
            }
        } ?: 0
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
        }
        val baseMillis = parser.parse(match.groupValues[1] + "T" + match.groupValues[2])?.time
            ?: return null
        val baseSeconds = baseMillis / 1000L
        // The offset is subtracted to reach UTC, so 10:00:00+03:30 becomes 06:30:00, and a
        // fraction of "5" pads to 500000000 nanos.
        ChatTime(
            baseSeconds - offsetSeconds,
            match.groupValues[3].padEnd(9, '0').toInt()
        )
    } catch (_: Exception) { null }
}

/**
 * Timestamps that fail to parse sort last, and ties are broken by nanos and then by id.
 */
fun mergeChatMessages(current: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> {
    val seen = HashSet<String>()
    return (current + incoming).filter {
        // Messages with a positive id are deduplicated by id, and others by role, timestamp and
        // text. The first occurrence wins, so current beats incoming.
        val key = if (it.id > 0) "id:${it.id}"
        else "${it.sender_role}:${it.created_at}:${it.text}"
        seen.add(key)
    }.map { it to chatTime(it.created_at) }
        .sortedWith(
            compareBy<Pair<ChatMessage, ChatTime?>>(
                { it.second?.seconds ?: Long.MAX_VALUE },
                { it.second?.nanos ?: 0 },
                { it.first.id }
            )
        ).map { it.first }
}
