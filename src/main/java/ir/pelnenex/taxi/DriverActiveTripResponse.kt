package ir.pelnenex.taxi

/**
 * Only active is non-null; every trip field may be null, and the last three default to null.
 */
data class DriverActiveTripResponse(
    val active: Boolean,
    val trip_id: Int?,
    val status: String?,
    val fare: Double?,
    val distance_km: Double?,
    val origin_lat: Double?,
    val origin_lng: Double?,
    val dest_lat: Double?,
    val dest_lng: Double?,
    val origin_address: String?,
    val dest_address: String?,
    val passenger_name: String?,
    val payment_method: String?,
    val cargo: CargoSpecs? = null,
    val pickup_code_required: Boolean? = null,
    val source: String? = null
)
