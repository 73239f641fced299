/*
 * Holds one snapshot of the driver's connection, offers, active trip, chat, location and error
 * flags as read-only properties, and derives from them whether new offers may be shown.
 */
package ir.pelnenex.taxi

/**
 * The defaults describe an offline driver with no location fix, no offers, no trip and no chat.
 */
data class DriverServiceState(
    val isOnline: Boolean = false,
    val isConnecting: Boolean = false,
    val isReconnecting: Boolean = false,
    val offers: List<TripOffer> = emptyList(),
    val activeTripId: Int? = null,
    val activeTripStatus: String? = null,
    val actionPending: Boolean = false,
    val pendingAcceptanceTripId: Int? = null,
    val acceptanceUncertain: Boolean = false,
    val activeTripInfo: TripOffer? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val hasUnreadChat: Boolean = false,
    val onlineRejectedMsg: String? = null,
    val tripActionError: String? = null,
    val cancelNotice: Boolean = false,
    val pendingRatingTripId: Int? = null,
    val myLocation: MapPoint? = null,
    val manualLocation: MapPoint? = null,
    val isGpsTracking: Boolean = false,
    val locationHealth: DriverLocationHealth = DriverLocationHealth.NO_FIX,
    val serverDispatchReady: Boolean = false,
) {
    /**
     * A pending acceptance blocks offers by itself. Otherwise driverCanReceiveOffers decides from
     * online status, location health, server readiness and whether activeTripId is set.
     */
    val canReceiveOffers: Boolean get() =
        pendingAcceptanceTripId == null &&
            driverCanReceiveOffers(isOnline, locationHealth, serverDispatchReady, activeTripId != null)
}
