/*
 * Server reply to an OTP request; the expiry and debug code may be null.
 */
package ir.pelnenex.taxi

data class RequestOtpResponse(
    val message: String,
    val expires_in_seconds: Int?,
    val debug_code: String?,
)
