/*
 * Draws each withdrawal of a lazy list as a card whose cancel callback runs cancelWithdraw for
 * that row, with the result reported through the shared banner and refreshKey states.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class WithdrawalItemContent(
    private val items: List<WithdrawalItem>,
    private val scope: CoroutineScope,
    private val token: String,
    private val banner: MutableState<String>,
    private val refreshKey: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val withdrawal = items[index]
        // The action is rebuilt only when scope, token or withdrawal changes; banner and
        // refreshKey are not keys, so the remembered action keeps the state holders it was first
        // built with.
        val onCancel = remember(scope, token, withdrawal) {
            CancelWithdrawAction(withdrawal, scope, token, banner, refreshKey)
        }
        WithdrawalCard(withdrawal, onCancel)
    }
}
