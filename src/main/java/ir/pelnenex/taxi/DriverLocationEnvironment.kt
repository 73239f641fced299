/*
 * Pairs whether device location is on with whether permission is granted.
 */
package ir.pelnenex.taxi

data class DriverLocationEnvironment(
    val enabled: Boolean,
    val permitted: Boolean,
)
