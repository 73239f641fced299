package ir.pelnenex.taxi

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cancel callback fixed to one withdrawal; invoking it cancels by that withdrawal's id.
 */
internal class CancelWithdrawAction(
    private val withdrawal: WithdrawalItem,
    private val scope: CoroutineScope,
    private val token: String,
    private val banner: MutableState<String>,
    private val refreshKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        cancelWithdraw(scope, token, banner, refreshKey, withdrawal.id)
    }
}

/**
 * Cancels one pending withdrawal and reports the result in the banner; a success bumps refreshKey
 * so the balance (the held amount comes back) and the withdrawal list reload.
 */
internal fun cancelWithdraw(
    scope: CoroutineScope,
    token: String,
    banner: MutableState<String>,
    refreshKey: MutableState<Int>,
    withdrawalId: Int,
) {
    scope.launch {
        try {
            val response = Repositories.wallets.cancelWithdrawal(token, withdrawalId)
            if (response.isSuccessful) {
                banner.value = response.body()?.message ?: "درخواست تسویه لغو شد"
                refreshKey.value = refreshKey.value + 1
            } else {
                banner.value = serverError(response.errorBody()?.string()) ?: "لغو درخواست ممکن نشد"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            banner.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
        }
    }
}
