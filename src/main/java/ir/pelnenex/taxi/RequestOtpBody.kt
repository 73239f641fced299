package ir.pelnenex.taxi

/** Typed request shape for OTP auth. */
data class RequestOtpBody(val mobile: String)
