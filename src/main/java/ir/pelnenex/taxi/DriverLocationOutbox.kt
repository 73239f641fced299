/*
 * Tracks location packets sent but not yet answered, so each server reply can be matched to the
 * packet it acknowledges. enqueue numbers packets within a random session, receive and cancel
 * remove them, and reset starts a new session so that replies to older packets no longer match.
 * Every method locks the instance, so the counter, map and flag always change together.
 */
package ir.pelnenex.taxi

import java.util.UUID

internal class DriverLocationOutbox {
    private var session = UUID.randomUUID().toString()
    private var nextId = 0L
    private val pending = linkedMapOf<Long, DriverLocationTransmission>()
    private var legacyAmbiguous = false

    @Synchronized
    fun reset(): String {
        session = UUID.randomUUID().toString()
        nextId = 0
        pending.clear()
        legacyAmbiguous = false
        return session
    }

    @Synchronized
    fun enqueue(
        epoch: Long,
        fixNanos: Long,
        now: Long,
        unavailable: Boolean,
    ): DriverLocationTransmission {
        // Too many unanswered packets: drop them and stop matching uncorrelated replies
        if (pending.size >= 32) {
            pending.clear()
            legacyAmbiguous = true
        }
        val transmission = DriverLocationTransmission(
            ++nextId,
            session,
            epoch,
            fixNanos,
            now,
            unavailable,
        )
        // The linked map keeps insertion order, so its first entry is the oldest, and receive
        // takes that entry for replies without an id.
        pending[transmission.id] = transmission
        return transmission
    }

    @Synchronized
    fun cancel(id: Long, packetSession: String) {
        if (session == packetSession) pending.remove(id)
    }

    @Synchronized
    fun receive(
        id: Long?,
        replySession: String?,
        ready: Boolean,
        now: Long,
    ): DriverLocationReceipt? {
        val correlated = id != null || replySession != null
        val transmission = if (correlated) {
            // A reply that carries only one of id and session, or a session from before reset, is
            // rejected rather than matched.
            if (id == null || replySession != session) return null
            pending.remove(id)
        } else {
            if (legacyAmbiguous) return null
            pending.entries.firstOrNull()?.let { pending.remove(it.key) }
        } ?: return null
        return DriverLocationReceipt(transmission, ready, now, correlated)
    }
}
