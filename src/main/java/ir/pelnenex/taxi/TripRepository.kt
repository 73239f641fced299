/*
 * Declares suspend operations for passenger and driver trip flows: requesting, polling,
 * cancelling, rating and paying for trips, plus history, chat, nearby drivers, reverse geocoding
 * and fare estimates. Each takes a token and returns an ApiOutcome that wraps the result.
 */
package ir.pelnenex.taxi

interface TripRepository {
    suspend fun requestTrip(token: String, body: TripRequestBody): ApiOutcome<TripResponse>
    suspend fun getTrip(token: String, tripId: Int): ApiOutcome<TripResponse>
    suspend fun cancelTrip(token: String, tripId: Int): ApiOutcome<Unit>
    suspend fun rateTrip(token: String, tripId: Int, body: RateTripBody): ApiOutcome<TripResponse>
    suspend fun tripHistory(token: String): ApiOutcome<List<TripHistoryItem>>
    suspend fun getActiveTrip(token: String): ApiOutcome<ActiveTripResponse>
    /**
     * The result has the same element type as mergeChatMessages expects, so it can be merged with
     * a locally held list.
     */
    suspend fun getTripMessages(token: String, tripId: Int): ApiOutcome<List<ChatMessage>>
    suspend fun getNearbyDrivers(token: String, lat: Double, lng: Double): ApiOutcome<NearbyDriversResponse>
    suspend fun reverseGeo(token: String, lat: Double, lng: Double): ApiOutcome<ReverseGeoResponse>
    suspend fun estimateFare(token: String, body: FareEstimateBody): ApiOutcome<FareEstimateResponse>

    /** سفر فعال راننده. */
    suspend fun getDriverActiveTrip(token: String): ApiOutcome<DriverActiveTripResponse>

    /** وضعیت پذیرش آفر توسط راننده. */
    suspend fun getDriverAcceptance(token: String, tripId: Int): ApiOutcome<DriverAcceptanceResponse>

    /**
     * Returns no body, so the updated trip has to be read back with getTrip when it is needed.
     */
    suspend fun changePaymentMethod(token: String, tripId: Int, body: PaymentMethodBody): ApiOutcome<Unit>
}
