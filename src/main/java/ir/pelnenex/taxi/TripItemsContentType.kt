package ir.pelnenex.taxi

// Maps a list index to the content type of the trip at that position.
class TripItemsContentType(val contentType: Function1<TripHistoryItem, Any?> ,val items: List<TripHistoryItem> ): Function1<Int, Any?> {
        /**
         * An index outside items throws IndexOutOfBoundsException.
         */
        override fun invoke(index: Int): Any? {
            return contentType(items[index])
        }
    }
