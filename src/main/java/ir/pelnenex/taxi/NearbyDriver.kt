/*
 * Holds one nearby driver's numeric id and map position.
 */
package ir.pelnenex.taxi

data class NearbyDriver(
    val id: Int,
    val lat: Double,
    val lng: Double,
)
