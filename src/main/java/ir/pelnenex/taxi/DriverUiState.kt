package ir.pelnenex.taxi

/**
 * What the driver screens read: the mirrored [service] state and the view model's own state.
 * Where both hold a value (messages, the location fix) the view model's one wins.
 */
data class DriverUiState internal constructor(
    val service: DriverServiceState,
    internal val local: DriverLocalState,
) {
    val isOnline get() = service.isOnline
    val isConnecting get() = service.isConnecting
    val isReconnecting get() = service.isReconnecting
    val isGpsTracking get() = service.isGpsTracking
    val offers get() = service.offers
    val activeTripId get() = service.activeTripId
    val activeTripStatus get() = service.activeTripStatus
    val activeTripInfo get() = service.activeTripInfo
    val actionPending get() = service.actionPending
    val chatMessages get() = service.chatMessages
    val hasUnreadChat get() = service.hasUnreadChat
    val cancelNotice get() = service.cancelNotice
    val pendingRatingTripId get() = service.pendingRatingTripId
    val correctionMode get() = local.correctionMode
    val ratingLoading get() = local.ratingLoading
    val ratingError get() = local.ratingError
    val onlineRejectedMsg get() = local.onlineRejectedMsg ?: service.onlineRejectedMsg
    val tripActionError get() = local.tripActionError ?: service.tripActionError
    val manualLocation get() = local.manualLocation ?: service.manualLocation

    /** The GPS fix alone: the screen's own feed, else the service's. */
    val rawGpsLocation get() = local.myLocation ?: service.myLocation

    /** Where the driver counts as standing: a valid manual correction wins over GPS. */
    val myLocation get() = effectiveDriverPoint(manualLocation, rawGpsLocation)
}
