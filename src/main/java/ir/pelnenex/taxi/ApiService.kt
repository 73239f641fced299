/*
 * Declares the app's HTTP contract with its backend as a Retrofit interface, covering login, trips
 * and cargo orders, geo lookups, fare quotes, profiles, driver onboarding and wallets. Every
 * method is a suspend function returning a Retrofit Response, so a non-2xx status comes back as a
 * Response whose isSuccessful is false instead of an exception, while transport failures are
 * thrown. Apart from the two OTP calls, each method takes the Authorization header value as a
 * plain string and sends it verbatim, so any scheme prefix must already be in it. Wallet lists
 * page with offset and limit, which default to 0 and 20.
 */
package ir.pelnenex.taxi

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    /**
     * Sent with no Authorization header, so a signed-out user can start the login flow with this
     * call.
     */
    @POST("api/auth/request-otp/")
    suspend fun requestOtp(@Body body: RequestOtpBody): Response<RequestOtpResponse>

    /**
     * Meant to follow requestOtp, and it also sends no Authorization header.
     */
    @POST("api/auth/verify-otp/")
    suspend fun verifyOtp(@Body body: VerifyOtpBody): Response<VerifyOtpResponse>

    // The server expects `lng`, not `lon`.
    @GET("api/drivers/nearby/")
    suspend fun getNearbyDrivers(
        @Header("Authorization") token: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
    ): Response<NearbyDriversResponse>

    /**
     * Returns the same TripResponse type as getTrip, rateTrip and requestCargoOrder, so one model
     * covers trip state from all four calls.
     */
    @POST("api/trips/request/")
    suspend fun requestTrip(
        @Header("Authorization") token: String,
        @Body body: TripRequestBody,
    ): Response<TripResponse>

    /**
     * Returns ActiveTripResponse, a different type from the TripResponse that getTrip returns for
     * a single trip.
     */
    @GET("api/trips/active/")
    suspend fun getActiveTrip(
        @Header("Authorization") token: String,
    ): Response<ActiveTripResponse>

    /**
     * The Int id fills the {id} path segment, so tripId 57 requests api/trips/57/.
     */
    @GET("api/trips/{id}/")
    suspend fun getTrip(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
    ): Response<TripResponse>

    /**
     * Coordinates go out as lat and lng query parameters, the same names getNearbyDrivers uses.
     */
    @GET("api/geo/reverse/")
    suspend fun reverseGeo(
        @Header("Authorization") token: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
    ): Response<ReverseGeoResponse>

    // Road route between two points.
    @GET("api/geo/route/")
    suspend fun roadRoute(
        @Header("Authorization") token: String,
        @Query("origin_lat") originLat: Double,
        @Query("origin_lng") originLng: Double,
        @Query("dest_lat") destLat: Double,
        @Query("dest_lng") destLng: Double,
    ): Response<RoadRouteResponse>

    /**
     * The q text is sent together with lat and lng. Because suggest has a Kotlin default of 1, a
     * call that omits it still sends suggest=1.
     */
    @GET("api/geo/search/")
    suspend fun searchPlaces(
        @Header("Authorization") token: String,
        @Query("q") query: String,
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("suggest") suggest: Int = 1,
    ): Response<GeoSearchResponse>

    // Session revocation.
    @POST("api/auth/logout/")
    suspend fun logout(
        @Header("Authorization") token: String,
    ): Response<Unit>

    /**
     * Decodes a bare JSON array straight into a list, not a wrapper object; passengerTripHistory
     * uses the same item type on a separate path.
     */
    @GET("api/trips/history/")
    suspend fun tripHistory(
        @Header("Authorization") token: String,
    ): Response<List<TripHistoryItem>>

    @GET("api/profile/")
    suspend fun getProfile(
        @Header("Authorization") token: String,
    ): Response<ProfileResponse>

    /**
     * With Response<Unit>, only the status code matters, and any response body is not decoded into
     * an object.
     */
    @POST("api/profile/name/")
    suspend fun updateProfileName(
        @Header("Authorization") token: String,
        @Body body: UpdateNameBody,
    ): Response<Unit>

    /**
     * Rating returns the updated trip as a TripResponse, unlike cancelTrip, which returns only a
     * status.
     */
    @POST("api/trips/{id}/rate/")
    suspend fun rateTrip(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
        @Body body: RateTripBody,
    ): Response<TripResponse>

    /**
     * Only the status shows whether the cancel worked, since the body type is Unit.
     */
    @POST("api/trips/{id}/cancel/")
    suspend fun cancelTrip(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
    ): Response<Unit>

    // Driver registration (multipart), including the terms consent fields.
    @Multipart
    @POST("api/driver/register/")
    @Suppress("LongParameterList") // API edge: multipart parts map 1:1 to server params
    suspend fun registerDriver(
        @Header("Authorization") token: String,
        @Part("full_name") fullName: RequestBody,
        @Part("national_id") nationalId: RequestBody,
        @Part("birth_date") birthDate: RequestBody,
        @Part("city") city: RequestBody? = null,
        @Part("license_number") licenseNumber: RequestBody,
        @Part("car_model") carModel: RequestBody,
        @Part("car_color") carColor: RequestBody,
        @Part("plate_number") plateNumber: RequestBody,
        @Part licenseFront: MultipartBody.Part,
        @Part licenseBack: MultipartBody.Part,
        @Part carCard: MultipartBody.Part,
        @Part carCardBack: MultipartBody.Part,
        @Part insurancePhoto: MultipartBody.Part,
        @Part selfie: MultipartBody.Part,
        @Part("terms_accepted") termsAccepted: RequestBody,
        @Part("terms_version") termsVersion: RequestBody,
    ): Response<Unit>

    // Server-derived driver status.
    @GET("api/driver/status/")
    suspend fun driverStatus(
        @Header("Authorization") token: String,
    ): Response<DriverStatusResponse>

    // City map configuration.
    @GET("api/geo/config/")
    suspend fun cityMapConfig(
        @Header("Authorization") token: String,
    ): Response<CityMapConfig>

    /**
     * estimateFare and estimateCargoFare share FareEstimateBody and FareEstimateResponse and
     * differ only in path, so choosing the method chooses which quote the server computes.
     */
    @POST("api/fare/estimate/")
    suspend fun estimateFare(
        @Header("Authorization") token: String,
        @Body body: FareEstimateBody,
    ): Response<FareEstimateResponse>

    // Cargo fare quote.
    @POST("api/cargo/fare/estimate/")
    suspend fun estimateCargoFare(
        @Header("Authorization") token: String,
        @Body body: FareEstimateBody,
    ): Response<FareEstimateResponse>

    /**
     * The header token is the session credential, while FcmTokenBody carries a separate token in
     * the request body.
     */
    @POST("api/fcm/token/")
    suspend fun updateFcmToken(
        @Header("Authorization") token: String,
        @Body body: FcmTokenBody,
    ): Response<Unit>

    // Server-side passenger trip rows.
    @GET("api/passenger/trips/history/")
    suspend fun passengerTripHistory(
        @Header("Authorization") token: String,
    ): Response<List<TripHistoryItem>>

    // Payment-method switch for a trip.
    @POST("api/trips/{id}/payment-method/")
    suspend fun changePaymentMethod(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
        @Body body: PaymentMethodBody,
    ): Response<Unit>

    // Ledger head + paginated rows (offset/limit).
    @GET("api/wallet/")
    suspend fun myWallet(
        @Header("Authorization") token: String,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
        @Query("kind") kind: String = "",
    ): Response<WalletResponse>

    // Passenger ledger.
    @GET("api/passenger/wallet/")
    suspend fun passengerWallet(
        @Header("Authorization") token: String,
        @Query("offset") offset: Int = 0,
        @Query("limit") limit: Int = 20,
        @Query("kind") kind: String = "",
    ): Response<PassengerWalletResponse>

    /**
     * Passenger top-up has its own request/verify pair under api/passenger/, separate from
     * requestTopup and verifyTopup under api/wallet/.
     */
    @POST("api/passenger/wallet/topup/request/")
    suspend fun passengerTopupRequest(
        @Header("Authorization") token: String,
        @Body body: PassengerTopupBody,
    ): Response<PassengerTopupResponse>

    /**
     * Second step of the passenger top-up, meant to follow passengerTopupRequest.
     */
    @POST("api/passenger/wallet/topup/verify/")
    suspend fun passengerTopupVerify(
        @Header("Authorization") token: String,
        @Body body: PassengerTopupVerifyBody,
    ): Response<PassengerTopupVerifyResponse>

    // Cargo: uses the same TripRequestBody + TripResponse.
    @POST("api/cargo/orders/request/")
    suspend fun requestCargoOrder(
        @Header("Authorization") token: String,
        @Body body: TripRequestBody,
    ): Response<TripResponse>

    // Driver change-vehicle (re-verification).
    @Multipart
    @POST("api/driver/change-vehicle/")
    suspend fun changeVehicle(
        @Header("Authorization") token: String,
        @Part("car_model") carModel: RequestBody,
        @Part("car_color") carColor: RequestBody,
        @Part("plate_number") plateNumber: RequestBody,
        @Part carCard: MultipartBody.Part,
        @Part carCardBack: MultipartBody.Part,
        @Part insurancePhoto: MultipartBody.Part,
    ): Response<Unit>

    /**
     * Distinct from getActiveTrip: it sits under api/driver/ and returns DriverActiveTripResponse.
     */
    @GET("api/driver/trips/active/")
    suspend fun getDriverActiveTrip(
        @Header("Authorization") token: String,
    ): Response<DriverActiveTripResponse>

    // Driver acceptance state for a trip.
    @GET("api/driver/trips/{tripId}/acceptance/")
    suspend fun getDriverAcceptance(
        @Header("Authorization") token: String,
        @Path("tripId") tripId: Int,
    ): Response<DriverAcceptanceResponse>

    // Trip chat history.
    @GET("api/trips/{id}/messages/")
    suspend fun getTripMessages(
        @Header("Authorization") token: String,
        @Path("id") tripId: Int,
    ): Response<List<ChatMessage>>

    @GET("api/driver/earnings/")
    suspend fun driverEarnings(
        @Header("Authorization") token: String,
    ): Response<DriverEarningsResponse>

    /**
     * Returns WithdrawResponse, the same type cancelWithdrawal returns.
     */
    @POST("api/wallet/withdraw/request/")
    suspend fun requestWithdrawal(
        @Header("Authorization") token: String,
        @Body body: WithdrawRequestBody,
    ): Response<WithdrawResponse>

    /**
     * withdrawalId fills the {id} segment, for example 12 becomes
     * api/wallet/withdrawals/12/cancel/.
     */
    @POST("api/wallet/withdrawals/{id}/cancel/")
    suspend fun cancelWithdrawal(
        @Header("Authorization") token: String,
        @Path("id") withdrawalId: Int,
    ): Response<WithdrawResponse>

    // Own withdrawal requests.
    @GET("api/wallet/withdrawals/")
    suspend fun listWithdrawals(
        @Header("Authorization") token: String,
    ): Response<WithdrawalsResponse>

    /**
     * Reading and saving share the path api/wallet/bank-account/, told apart only by GET versus
     * POST, and both return BankAccountResponse.
     */
    @GET("api/wallet/bank-account/")
    suspend fun bankAccount(
        @Header("Authorization") token: String,
    ): Response<BankAccountResponse>

    @POST("api/wallet/bank-account/")
    suspend fun saveBankAccount(
        @Header("Authorization") token: String,
        @Body body: BankAccountBody,
    ): Response<BankAccountResponse>

    // Wallet top-up: request, then verify.
    @POST("api/wallet/topup/request/")
    suspend fun requestTopup(
        @Header("Authorization") token: String,
        @Body body: TopupRequestBody,
    ): Response<TopupRequestResponse>

    /**
     * Second step of the wallet top-up, meant to follow requestTopup.
     */
    @POST("api/wallet/topup/verify/")
    suspend fun verifyTopup(
        @Header("Authorization") token: String,
        @Body body: TopupVerifyBody,
    ): Response<TopupVerifyResponse>
}
