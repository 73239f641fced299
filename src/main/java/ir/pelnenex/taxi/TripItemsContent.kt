package ir.pelnenex.taxi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the trip history card for the item at the given list index.
class TripItemsContent(val items: List<TripHistoryItem> ) {
        
        /**
         * The card receives only the item at index, which must lie within items.
         */
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            DriverTripHistoryCard(item)
        }
    }
