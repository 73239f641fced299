/*
 * Verification result holding the session token, new-user flag, role and mobile.
 */
package ir.pelnenex.taxi

data class VerifyOtpResponse(
    val token: String,
    val is_new_user: Boolean,
    val role: String,
    val mobile: String,
)
