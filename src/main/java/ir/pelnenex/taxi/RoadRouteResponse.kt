package ir.pelnenex.taxi

/**
 * Road route polyline as a list of coordinate pairs, with the source that
 * produced it and an optional message.
 */
data class RoadRouteResponse(
    val points: List<List<Double>> = emptyList(),
    val source: String = "",
    val message: String = "",
)
