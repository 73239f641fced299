package ir.pelnenex.taxi

/** Response of a fare estimate. */
data class FareEstimateResponse(
    val fare: Double,
    val currency: String,
    val distance_km: Double?,
    val duration_min: Double?,
    val route_source: String?,
)
