/*
 * Verifies the entered OTP for the selected role, reading its inputs from Compose state and
 * writing the outcome back. On success, the returned token and mobile go to onLoggedIn with the
 * role. On an HTTP error, the server's "error" field or a fallback text goes into message. On an
 * exception, a connection message is shown instead.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Suppress("CognitiveComplexMethod", "TooGenericExceptionCaught")
internal suspend fun submitOtp(
    context: Context,
    mobile: MutableState<String>,
    code: MutableState<String>,
    selectedRole: MutableState<String>,
    onLoggedIn: (String, String, String) -> Unit,
    message: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        // Throws OfflineLoginException before any request; the outer catch turns it into the
        // offline message.
        checkLoginConnectivity(context)
        val verified = Repositories.session.verifyOtp(
            VerifyOtpBody(
                mobile.value,
                code.value,
                selectedRole.value,
                InstallationIdentity.id(context),
            ),
        )
        if (verified.isSuccessful) {
            // A successful response with no body calls nothing and leaves message unchanged.
            verified.body()?.let { onLoggedIn(it.token, selectedRole.value, it.mobile) }
        } else {
            message.value = try {
                // An error body that is not JSON hits the catch, and a missing or blank "error"
                // field hits ifBlank; both give the same fallback text.
                JSONObject(verified.errorBody()?.string().orEmpty()).optString("error")
                    .ifBlank { "کد اشتباه یا منقضی شده" }
            } catch (_: Exception) {
                "کد اشتباه یا منقضی شده"
            }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown rather than shown as a connection error, and loading is then
        // left unchanged.
        if (error is CancellationException) throw error
        message.value = loginConnectionMessage(context, error)
    }
    // Reached after a success, an HTTP error or a caught exception, but not after cancellation.
    loading.value = false
}
