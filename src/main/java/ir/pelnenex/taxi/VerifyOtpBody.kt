/*
 * Request body for code verification, where app_id defaults to a fixed identifier.
 */
package ir.pelnenex.taxi

data class VerifyOtpBody(
    val mobile: String,
    val code: String,
    val role: String,
    val device_id: String? = null,
    val app_id: String = "ir.pelnenex.demo.driver",
)
