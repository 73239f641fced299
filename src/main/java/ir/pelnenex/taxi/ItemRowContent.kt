/*
 * Draws the row at index i of the held transaction list as a PassengerTxnRow; i must lie within
 * the list's bounds.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemRowContent(private val items: List<PassengerTxn>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        PassengerTxnRow(items[i])
    }
}
