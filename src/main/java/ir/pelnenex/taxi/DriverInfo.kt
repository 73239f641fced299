/*
 * Holds nullable driver identity, car details and rating; car color defaults null.
 */
package ir.pelnenex.taxi

data class DriverInfo(
    val id: Int?, val full_name: String?, val car_model: String?, val plate_number: String?, val rating: Double?,
    val car_color: String? = null
)
