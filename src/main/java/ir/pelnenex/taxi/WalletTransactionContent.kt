/*
 * Draws the wallet transaction at a lazy-list index as a card.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class WalletTransactionContent(
    private val items: List<WalletTransactionItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be valid for items.
        WalletTransactionCard(items[index])
    }
}
