/*
 * Coordinates, address and name of a place; kind defaults to empty.
 */
package ir.pelnenex.taxi

data class GeoPlace(
    val lat: Double,
    val lng: Double,
    val address: String,
    val name: String,
    val kind: String = "",
)
