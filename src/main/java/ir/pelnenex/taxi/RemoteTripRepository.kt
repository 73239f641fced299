/*
 * Forwards each trip operation to the api, passing the caller's token through authorization and
 * converting the response with asOutcome, so callers get an ApiOutcome. Only fare estimation and
 * trip requests depend on cargoMode, which picks between the cargo and regular endpoints. Every
 * other method calls a single endpoint regardless of mode. The class holds nothing besides its two
 * constructor values, so calls are independent and need no set order.
 */
package ir.pelnenex.taxi

/**
 * cargoMode defaults to the result of isCargoApp(), read once at construction, so an instance
 * keeps one mode for its whole life unless a caller passes the flag explicitly.
 */
class RemoteTripRepository(
    private val api: ApiService,
    private val cargoMode: Boolean = isCargoApp(),
) : TripRepository {

    override suspend fun estimateFare(token: String, body: FareEstimateBody): ApiOutcome<FareEstimateResponse> {
        // In cargo mode the same FareEstimateBody goes to the cargo fare endpoint, and the result
        // of either branch is converted the same way.
        val response = if (cargoMode) api.estimateCargoFare(authorization(token), body) else api.estimateFare(authorization(token), body)
        return response.asOutcome()
    }

    override suspend fun requestTrip(token: String, body: TripRequestBody): ApiOutcome<TripResponse> {
        val response = if (cargoMode) api.requestCargoOrder(authorization(token), body) else api.requestTrip(authorization(token), body)
        return response.asOutcome()
    }

    /**
     * getTrip and every call below it have no cargo variant, so they reach the same endpoint in
     * both modes.
     */
    override suspend fun getTrip(token: String, tripId: Int): ApiOutcome<TripResponse> =
        api.getTrip(authorization(token), tripId).asOutcome()

    override suspend fun getActiveTrip(token: String): ApiOutcome<ActiveTripResponse> =
        api.getActiveTrip(authorization(token)).asOutcome()

    override suspend fun cancelTrip(token: String, tripId: Int): ApiOutcome<Unit> =
        api.cancelTrip(authorization(token), tripId).asOutcome()

    override suspend fun changePaymentMethod(token: String, tripId: Int, body: PaymentMethodBody): ApiOutcome<Unit> =
        api.changePaymentMethod(authorization(token), tripId, body).asOutcome()

    override suspend fun rateTrip(token: String, tripId: Int, body: RateTripBody): ApiOutcome<TripResponse> =
        api.rateTrip(authorization(token), tripId, body).asOutcome()

    override suspend fun tripHistory(token: String): ApiOutcome<List<TripHistoryItem>> =
        api.tripHistory(authorization(token)).asOutcome()

    override suspend fun reverseGeo(token: String, lat: Double, lng: Double): ApiOutcome<ReverseGeoResponse> =
        api.reverseGeo(authorization(token), lat, lng).asOutcome()

    override suspend fun getNearbyDrivers(token: String, lat: Double, lng: Double): ApiOutcome<NearbyDriversResponse> =
        api.getNearbyDrivers(authorization(token), lat, lng).asOutcome()

    override suspend fun getDriverActiveTrip(token: String): ApiOutcome<DriverActiveTripResponse> =
        api.getDriverActiveTrip(authorization(token)).asOutcome()

    override suspend fun getDriverAcceptance(token: String, tripId: Int): ApiOutcome<DriverAcceptanceResponse> =
        api.getDriverAcceptance(authorization(token), tripId).asOutcome()

    override suspend fun getTripMessages(token: String, tripId: Int): ApiOutcome<List<ChatMessage>> =
        api.getTripMessages(authorization(token), tripId).asOutcome()
}
