package ir.pelnenex.taxi

// Maps a list index to the key of the trip at that position.
class TripItemsKey(val key: Function1<TripHistoryItem, Any> ,val items: List<TripHistoryItem> ): Function1<Int, Any?> {
        /**
         * Keys must be unique within the list; index must lie within items.
         */
        override fun invoke(index: Int): Any? {
            return key(items[index])
        }
    }
