/*
 * Carries a new trip's origin and destination coordinates and payment method, plus optional cargo
 * and addresses.
 */
package ir.pelnenex.taxi

data class TripRequestBody(
    val origin_lat: Double,
    val origin_lng: Double,
    val dest_lat: Double,
    val dest_lng: Double,
    val payment_method: String,
    val cargo: CargoSpecs? = null,
    val origin_address: String? = null,
    val dest_address: String? = null,
)
