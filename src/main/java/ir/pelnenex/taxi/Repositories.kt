/*
 * Holds one shared instance per repository interface. Each is built on first access by Kotlin's
 * lazy delegate, which synchronizes by default, so threads racing on first use get the same
 * object. ApiClient.service is read only inside those initializers.
 */
package ir.pelnenex.taxi

/**
 * Service locator. Each repository is a lazily created `Remote*Repository`
 * bound to [ApiClient.service].
 */
object Repositories {
    val geo: GeoRepository by lazy { RemoteGeoRepository(ApiClient.service) }
    val session: SessionRepository by lazy { RemoteSessionRepository(ApiClient.service) }
    val passengerHistory: PassengerHistoryRepository by lazy { RemotePassengerHistoryRepository(ApiClient.service) }
    val trips: TripRepository by lazy { RemoteTripRepository(ApiClient.service) }
    /** Also gets [ApiClient.uploadService]. */
    val drivers: DriverRepository by lazy { RemoteDriverRepository(ApiClient.service, ApiClient.uploadService) }
    val wallets: WalletRepository by lazy { RemoteWalletRepository(ApiClient.service) }
    val profiles: ProfileRepository by lazy { RemoteProfileRepository(ApiClient.service) }
}
