/*
 * Holds one driver location transmission record with its identifiers, timing values and an
 * unavailable flag.
 */
package ir.pelnenex.taxi

data class DriverLocationTransmission(
    val id: Long,
    val session: String,
    val epoch: Long,
    val fixNanos: Long,
    val sentMillis: Long,
    val unavailable: Boolean,
)
