/*
 * Forwards OTP requests, OTP verification, logout and FCM token updates to ApiService, converting
 * each response through asOutcome.
 */
package ir.pelnenex.taxi

/** Network-backed [SessionRepository]: [ApiService] responses mapped to [ApiOutcome]. */
class RemoteSessionRepository(
    private val api: ApiService,
) : SessionRepository {

    /**
     * Both OTP calls take no token, so they pass no authorization argument.
     */
    override suspend fun requestOtp(body: RequestOtpBody) =
        api.requestOtp(body).asOutcome()

    override suspend fun verifyOtp(body: VerifyOtpBody) =
        api.verifyOtp(body).asOutcome()

    override suspend fun logout(token: String) =
        api.logout(authorization(token)).asOutcome()

    override suspend fun updateFcmToken(token: String, body: FcmTokenBody) =
        api.updateFcmToken(authorization(token), body).asOutcome()
}
