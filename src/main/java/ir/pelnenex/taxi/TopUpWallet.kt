package ir.pelnenex.taxi

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

suspend fun topUpPassengerWallet(
    token: String,
    amount: Long,
    context: Context,
    topupMsg: MutableState<String?>,
    refreshKey: MutableState<Int>,
    showTopup: MutableState<Boolean>,
    topupLoading: MutableState<Boolean>,
) {
    try {
        val response = Repositories.wallets.passengerTopupRequest(token, PassengerTopupBody(amount))
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            // Records the pending payment before verifying or opening the gateway, so it is stored
            // even if the user leaves the app.
            PendingWalletPayments.remember(context, token, true, body.payment_id)
            if (body.test_mode) {
                // Test mode: confirm the payment right away instead of opening the gateway
                val verify = Repositories.wallets.passengerTopupVerify(
                    token,
                    PassengerTopupVerifyBody(body.payment_id),
                )
                topupMsg.value = if (verify.isSuccessful) "کیف پول شارژ شد ✓" else "تأیید ناموفق"
                // Bumping refreshKey makes anything keyed on it reload, such as the balance.
                refreshKey.value = refreshKey.value + 1
                showTopup.value = false
            } else {
                // With no gateway_url the dialog still closes and no page opens.
                body.gateway_url?.let { gateway ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gateway)))
                }
                showTopup.value = false
            }
        } else {
            topupMsg.value = serverError(response.errorBody()?.string()) ?: "خطا در ساخت پرداخت"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        topupMsg.value = "خطای اتصال"
    }
    // Reached after success, error and connection failure, but not after cancellation.
    topupLoading.value = false
}

/**
 * The driver's top-up, the same two steps as [topUpPassengerWallet] on the driver's own calls: the payment
 * is remembered for [PendingWalletPayments] before anything else, in test mode it is verified at
 * once, otherwise the gateway opens and the wallet tab's recovery verifies it on return. The
 * result goes to the banner, and refreshKey reloads the balance.
 */
internal suspend fun topUpDriverWallet(
    token: String,
    amount: Long,
    context: Context,
    banner: MutableState<String>,
    refreshKey: MutableState<Int>,
    showTopup: MutableState<Boolean>,
    topupLoading: MutableState<Boolean>,
) {
    try {
        val response = Repositories.wallets.requestTopup(token, TopupRequestBody(amount))
        val body = response.body()
        if (response.isSuccessful && body != null) {
            PendingWalletPayments.remember(context, token, false, body.payment_id)
            if (body.test_mode == true) {
                val verify = Repositories.wallets.verifyTopup(token, TopupVerifyBody(body.payment_id))
                banner.value = if (verify.isSuccessful) "کیف پول شارژ شد ✓"
                               else serverError(verify.errorBody()?.string()) ?: "تأیید ناموفق"
                refreshKey.value = refreshKey.value + 1
            } else {
                body.gateway_url?.let { gateway ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(gateway)))
                }
            }
            showTopup.value = false
        } else {
            banner.value = serverError(response.errorBody()?.string()) ?: "خطا در ساخت پرداخت"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        banner.value = "خطای اتصال"
    }
    topupLoading.value = false
}
