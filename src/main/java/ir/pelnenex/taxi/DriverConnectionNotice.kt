/*
 * Immutable title-and-message pair that driverConnectionNotice builds and returns.
 */
package ir.pelnenex.taxi

internal data class DriverConnectionNotice(
    val title: String,
    val message: String,
)
