/*
 * Immutable state for a passenger's trip screen: cargo, route, fare, active trip, driver position,
 * rating, chat and payment choice, with every field defaulted so an empty state needs no
 * arguments.
 */
package ir.pelnenex.taxi

/**
 * As a data class it gets copy(), which changes named fields and keeps the rest.
 */
data class PassengerTripUiState(
    val cargo: CargoSpecs = CargoSpecs(),
    val origin: MapPoint? = null,
    val dest: MapPoint? = null,
    val originAddress: String? = null,
    val destAddress: String? = null,
    val fare: Double? = null,
    val loading: Boolean = false,
    val message: String? = null,
    val activeTrip: TripResponse? = null,
    val driverLocation: MapPoint? = null,
    val ratingLoading: Boolean = false,
    val ratingError: String? = null,
    val ratingDismissedTripId: Int? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val hasUnreadChat: Boolean = false,
    // "cash" or "wallet"; sent with the request and changeable on an open trip.
    val paymentMethod: String = "cash",
)
