/*
 * Declares suspending authentication and session calls, each giving its result as an ApiOutcome.
 */
package ir.pelnenex.taxi

/** Authentication and session calls. */
interface SessionRepository {
    suspend fun requestOtp(body: RequestOtpBody): ApiOutcome<RequestOtpResponse>
    suspend fun verifyOtp(body: VerifyOtpBody): ApiOutcome<VerifyOtpResponse>
    /**
     * The bearer token is passed apart from the request body.
     */
    suspend fun updateFcmToken(token: String, body: FcmTokenBody): ApiOutcome<Unit>
    suspend fun logout(token: String): ApiOutcome<Unit>
}
