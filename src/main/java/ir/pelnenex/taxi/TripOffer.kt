package ir.pelnenex.taxi

// ----------------- پیشنهاد سفر جدید -----------------
data class TripOffer(
    val tripId: Int,
    val fare: Double,
    val originLat: Double,
    val originLng: Double,
    val destLat: Double,
    val destLng: Double,
    val distanceKm: Double,
    val originAddress: String = "",
    val destAddress: String = "",
    val passengerName: String = "",
    val paymentMethod: String = "cash",
    val deadlineMs: Long = 0L,
    // سفر بار — null برای سفر معمولی
    val cargo: CargoSpecs? = null,
    val pickupCodeRequired: Boolean = true,
    val source: String = "app"
)
