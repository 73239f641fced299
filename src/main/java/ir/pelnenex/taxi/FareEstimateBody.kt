package ir.pelnenex.taxi

/**
 * Request body for a fare estimate.
 */
data class FareEstimateBody(
    val origin_lat: Double,
    val origin_lng: Double,
    val dest_lat: Double,
    val dest_lng: Double,
    /** Null = no cargo. */
    val cargo: CargoSpecs? = null,
)
