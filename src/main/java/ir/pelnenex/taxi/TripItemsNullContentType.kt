package ir.pelnenex.taxi

// Default content type for trip list items: always null.
object TripItemsNullContentType: Function1<Any?, Any?> {
        /**
         * Returning null gives every trip item the same content type.
         */
        override fun invoke(item: Any?): Any? {
            return null
        }
    }
