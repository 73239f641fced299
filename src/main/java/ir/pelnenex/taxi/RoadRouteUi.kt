/*
 * Route display state; the defaults give an empty, idle route with no message.
 */
package ir.pelnenex.taxi

data class RoadRouteUi(
    val points: List<MapPoint> = emptyList(),
    val message: String? = null,
    val loading: Boolean = false,
)
