/*
 * Checks the server by fetching the driver's status with the current session, and writes a health
 * status and message into Compose states. A blank session gives WARNING at once, without sending a
 * request. A successful response with a body gives OK, stores that body as account info, and
 * registers the push token if needed. Any other response, a timeout or an exception gives WARNING,
 * with its own message for 401.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun checkServerStatus(
    session: String,
    context: Context,
    serverStatus: MutableState<HealthStatus>,
    serverText: MutableState<String>,
    accountInfo: MutableState<DriverStatusResponse?>,
) {
    if (session.isBlank()) {
        serverStatus.value = HealthStatus.WARNING
        serverText.value = "برای بررسی سرور دوباره وارد حساب شوید."
        return
    }

    try {
        // After 8 seconds the outcome becomes null. A null outcome fails the success check and has
        // no 401 code, so it gets the general WARNING message.
        val outcome = withTimeoutOrNull(8_000) { Repositories.drivers.driverStatus(session) }
        val status = outcome?.body()
        if (outcome?.isSuccessful == true && status != null) {
            serverStatus.value = HealthStatus.OK
            serverText.value = "پاسخ معتبر از سرور دریافت شد."
            accountInfo.value = status
            // Re-register the push token unless it is already known to be registered.
            val registrationState = runCatching { FcmTokenSync.registrationStatus(context) }.getOrNull()
            // If reading the registration status throws, the state is null, which is not
            // REGISTERED, so onLoggedIn still runs.
            if (registrationState != PushRegistrationState.REGISTERED) {
                FcmTokenSync.onLoggedIn(context, session)
            }
        } else {
            serverStatus.value = HealthStatus.WARNING
            serverText.value = if (outcome?.code() == 401) {
                "نشست ورود معتبر نیست؛ دوباره وارد شوید."
            } else {
                "پاسخ معتبر از سرور دریافت نشد؛ ارتباط را بررسی کنید."
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation reaches the caller instead of being shown as a connection
        // failure.
        throw error
    } catch (_: Exception) {
        serverStatus.value = HealthStatus.WARNING
        serverText.value = "ارتباط با سرور برقرار نشد؛ دوباره تلاش کنید."
    }
}
