/*
 * Holds one trip's state: codes, addresses, coordinates, status, driver, fare, payment, ratings,
 * cargo and driver location.
 */
package ir.pelnenex.taxi

/**
 * Only id, status and fare are non-nullable; distance_km and duration_min are strings, so they
 * need parsing before any arithmetic.
 */
data class TripResponse(
    val id: Int,
    val trip_code: String?,
    val pickup_code: String?,
    val origin_address: String?,
    val dest_address: String?,
    val status: String,
    val status_display: String?,
    val driver: DriverInfo?,
    val fare: Double,
    val commission: Double?,
    val payment_method: String?,
    val payment_method_locked: Boolean?,
    val distance_km: String?,
    val origin_lat: Double?,
    val origin_lng: Double?,
    val dest_lat: Double?,
    val dest_lng: Double?,
    val rating_by_passenger: Int?,
    val rating_by_driver: Int?,
    val cargo: CargoSpecs? = null,
    val duration_min: String? = null,
    // عاملِ لغو.
    val cancellation_actor: String? = null,
    val driver_location: DriverLocationSnapshot? = null,
)
