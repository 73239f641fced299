package ir.pelnenex.taxi

/** Thin adapter: geo/config calls go to [ApiService]. */
class RemoteGeoRepository(private val api: ApiService) : GeoRepository {
  /**
   * Query and coordinates are forwarded unchanged.
   */
  override suspend fun searchPlaces(token: String, query: String, lat: Double, lng: Double) =
    api.searchPlaces(authorization(token), query, lat, lng).asOutcome()
  override suspend fun cityMapConfig(token: String) =
    api.cityMapConfig(authorization(token)).asOutcome()
  /**
   * Origin comes before destination, latitude before longitude.
   */
  override suspend fun roadRoute(
    token: String, originLat: Double, originLng: Double, destLat: Double, destLng: Double,
  ) = api.roadRoute(authorization(token), originLat, originLng, destLat, destLng).asOutcome()
}
