/*
 * Holds one driver position; source defaults to gps and age to zero seconds.
 */
package ir.pelnenex.taxi

data class DriverLocationSnapshot(
    val lat: Double,
    val lng: Double,
    val heading: Float? = null,
    val source: String = "gps",
    val age_seconds: Double = 0.0,
    val accuracy: Float? = null,
)
