package ir.pelnenex.taxi

/** Thin adapter: passenger trip-history calls go to [ApiService]. */
class RemotePassengerHistoryRepository(private val api: ApiService) : PassengerHistoryRepository {
  /**
   * Delegates to passengerTripHistory; only the method name differs.
   */
  override suspend fun history(token: String) =
    api.passengerTripHistory(authorization(token)).asOutcome()
}
