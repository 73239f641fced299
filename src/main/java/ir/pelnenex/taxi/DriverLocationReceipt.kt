package ir.pelnenex.taxi

/**
 * Links a matched transmission to the reply's readiness, time and matching mode.
 */
data class DriverLocationReceipt(
    val transmission: DriverLocationTransmission,
    val ready: Boolean,
    val receivedMillis: Long,
    val correlated: Boolean,
)
