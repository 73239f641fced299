package ir.pelnenex.taxi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
