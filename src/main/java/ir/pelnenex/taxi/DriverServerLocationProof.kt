/*
 * Screens server receipts for driver location transmissions and keeps the last confirmed sample.
 * `reset` starts a session and forgets earlier ids. `receive` accepts a receipt only if it matches
 * the session and epoch, has a newer id, has sane clocks and carries a current fix. `fresh` then
 * asks whether the stored sample is still usable.
 */
package ir.pelnenex.taxi

/**
 * Tracks the latest location sample confirmed by the server and the decision
 * taken for the most recent receipt.
 */
class DriverServerLocationProof {
    private var session: String? = null
    private var lastId = 0L
    private var confirmed: DriverLocationTransmission? = null
    var receivedMillis: Long? = null
        private set
    var lastDecision: String = "NONE"
        private set

    fun reset(session: String) {
        this.session = session
        lastId = 0
        clear()
    }

    /**
     * Keeps the session and `lastId`, so after clearing, receipts with already seen ids are still
     * rejected.
     */
    fun clear() {
        confirmed = null
        receivedMillis = null
    }

    fun receive(
        receipt: DriverLocationReceipt,
        epoch: Long,
        nowNanos: Long,
        captureNotBeforeNanos: Long = 0,
    ): Boolean {
        val transmission = receipt.transmission
        // Checks run in order and the first failing one names the decision.
        lastDecision = when {
            transmission.session != session -> "OLD_SESSION"
            transmission.epoch != epoch -> "INVALIDATED_EPOCH"
            transmission.id <= lastId -> "OLD_SEQUENCE"
            // `nowNanos` is scaled to milliseconds here, so nowNanos 5_000_000_000 gives 5000, and
            // a receipt stamped 5001 is rejected.
            transmission.sentMillis > receipt.receivedMillis ||
                receipt.receivedMillis > nowNanos / 1_000_000 -> "INVALID_CLOCK"
            !transmission.unavailable &&
                !isCurrentDriverFix(transmission.fixNanos, nowNanos, captureNotBeforeNanos) ->
                "STALE_SAMPLE"
            transmission.unavailable && receipt.ready -> "CONFLICTING_REPLY"
            else -> "ACCEPTED"
        }
        if (lastDecision != "ACCEPTED") return false
        // The id advances even for unavailable or not-ready receipts, so replays of them are
        // refused.
        lastId = transmission.id
        // An unavailable or not-ready reply clears the confirmed sample rather than keeping the
        // older one.
        confirmed = transmission.takeIf { receipt.ready && !it.unavailable }
        receivedMillis = receipt.receivedMillis
        return true
    }

    /** True when the confirmed sample belongs to [epoch] and is still a current fix. */
    fun fresh(epoch: Long, nowNanos: Long, captureNotBeforeNanos: Long = 0) =
        confirmed?.let { it.epoch == epoch && isCurrentDriverFix(it.fixNanos, nowNanos, captureNotBeforeNanos) } ?: false
}
