/*
 * Token-authenticated suspending geo calls, each wrapping its result in ApiOutcome: city map
 * config, place search near coordinates, and road routing.
 */
package ir.pelnenex.taxi

interface GeoRepository {
    suspend fun cityMapConfig(token: String): ApiOutcome<CityMapConfig>
    suspend fun searchPlaces(token: String, query: String, lat: Double, lng: Double): ApiOutcome<GeoSearchResponse>
    suspend fun roadRoute(token: String, originLat: Double, originLng: Double, destLat: Double, destLng: Double): ApiOutcome<RoadRouteResponse>
}
