/*
 * Carries a driver's name, national id and car details as five snake_case string fields.
 */
package ir.pelnenex.taxi

data class DriverRegisterBody(
    val full_name: String, val national_id: String,
    val car_model: String, val car_color: String, val plate_number: String,
)
