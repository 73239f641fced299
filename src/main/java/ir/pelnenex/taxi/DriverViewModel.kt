/*
 * Holds the approved driver's screen state in two flows: _serviceState, filled from the running
 * DriverOnlineService by startMirroring, and _localState for values the view model owns. The two
 * flows are combined eagerly into uiState, where DriverUiState decides which side wins. Commands
 * go to whichever service instance is running at the moment of the call. With none running, trip
 * actions and chat set an offline error, while offers, skip and dismissals are ignored.
 * attachToken must come first: with a blank token neither going online nor trip recovery starts
 * the service.
 */
package ir.pelnenex.taxi

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The approved driver's screens talk to this view model. The live work (channel, GPS, offers,
 * trip, chat) runs in [DriverOnlineService]; while it runs its state is mirrored into
 * [_serviceState] and commands are handed on to it.
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Reset to a fresh default whenever the service goes away, so no stale trip or offers remain
     * after it stops.
     */
    internal val _serviceState = MutableStateFlow(DriverServiceState())
    internal val _localState = MutableStateFlow(DriverLocalState())
    /**
     * Eager sharing with an initial value built from the default states means uiState.value can be
     * read at once, before any collector attaches.
     */
    val uiState: StateFlow<DriverUiState> = combine(_serviceState, _localState, ::toUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, toUiState(DriverServiceState(), DriverLocalState()))

    // Single-value views of uiState, for callers that watch one field.
    internal val online: Flow<Boolean> = OnlineFlow(uiState).distinctUntilChanged()
    internal val connecting: Flow<Boolean> = DriverViewModelConnectingFlow(uiState).distinctUntilChanged()
    internal val reconnecting: Flow<Boolean> = DriverViewModelReconnectingFlow(uiState).distinctUntilChanged()
    internal val gpsTracking: Flow<Boolean> = GpsTrackingFlow(uiState).distinctUntilChanged()
    internal val offers: Flow<List<TripOffer>> = DriverViewModelOffersFlow(uiState).distinctUntilChanged()
    internal val activeTripId: Flow<Int?> = DriverViewModelActiveTripIdFlow(uiState).distinctUntilChanged()
    internal val activeTripStatus: Flow<String?> = DriverViewModelActiveTripStatusFlow(uiState).distinctUntilChanged()
    internal val activeTripInfo: Flow<TripOffer?> = DriverViewModelActiveTripInfoFlow(uiState).distinctUntilChanged()
    internal val chatMessages: Flow<List<ChatMessage>> = DriverViewModelChatMessagesFlow(uiState).distinctUntilChanged()
    internal val hasUnreadChat: Flow<Boolean> = flow { uiState.collect(DriverViewModelUnreadChatCollector(this)) }
    internal val cancelNotice: Flow<Boolean> = CancelNoticeFlow(uiState).distinctUntilChanged()
    internal val pendingRatingTripId: Flow<Int?> = PendingRatingTripIdFlow(uiState).distinctUntilChanged()
    internal val tripActionError: Flow<String?> = TripActionErrorFlow(uiState).distinctUntilChanged()
    internal val onlineRejectedMsg: Flow<String?> = DriverViewModelOnlineRejectedFlow(uiState).distinctUntilChanged()
    internal val myLocation: Flow<MapPoint?> = flow { uiState.collect(MyLocationFlowCollector(this)) }
    internal val rawGpsLocation: Flow<MapPoint?> = DriverViewModelRawGpsLocationFlow(uiState).distinctUntilChanged()
    internal val manualLocation: Flow<MapPoint?> = DriverViewModelManualLocationFlow(uiState).distinctUntilChanged()
    internal val correctionMode: Flow<Boolean> = DriverViewModelCorrectionModeFlow(uiState).distinctUntilChanged()
    internal val ratingLoading: Flow<Boolean> = DriverViewModelRatingLoadingFlow(uiState).distinctUntilChanged()
    internal val ratingError: Flow<String?> = DriverViewModelRatingErrorFlow(uiState).distinctUntilChanged()

    /**
     * In this class, used only by refreshTripRecovery to ask the server for an open trip.
     */
    private val trips: TripRepository = RemoteTripRepository(ApiClient.service)
    private val context get() = getApplication<Application>()
    /**
     * Read afresh on every access, so each command reaches the instance running now, or null once
     * it has stopped.
     */
    private val service get() = DriverOnlineService.running.value
    /**
     * Empty until attachToken; also the key under which DriverLocationStore saves the manual
     * location.
     */
    private var token = ""
    /**
     * Timer that clears the screen's GPS fix; each new fix replaces it.
     */
    private var fixExpiry: Job? = null

    init {
        viewModelScope.launch {
            // serviceAttached records whether a service exists; when the service stops, the
            // mirrored state returns to defaults.
            DriverOnlineService.running.collectLatest { service ->
                _localState.update { it.copy(serviceAttached = service != null) }
                if (service != null) startMirroring(service, this@DriverViewModel)
                else _serviceState.value = DriverServiceState()
            }
        }
        // A refusal (wallet, review, session) ends the service; the message is kept here so the
        // dialog outlives it.
        viewModelScope.launch {
            // The refusal text is copied into local state before the service is stopped;
            // DriverUiState prefers the local copy, so the dialog stays after the service's state
            // resets. Once the service is gone the service != null check keeps this from running
            // again.
            onlineRejectedMsg.collect { message ->
                if (message != null && service != null) {
                    _localState.update { it.copy(onlineRejectedMsg = message) }
                    context.stopService(Intent(context, DriverOnlineService::class.java))
                }
            }
        }
        // Each new rating prompt starts clean; a new or ended trip drops the last trip's error.
        viewModelScope.launch {
            // There is no drop here, so the first value also resets the rating state when the view
            // model starts.
            pendingRatingTripId.collect { _localState.update { it.copy(ratingLoading = false, ratingError = null) } }
        }
        viewModelScope.launch {
            // drop(1) skips the value present at subscription, so only a real change of trip
            // clears the error.
            activeTripId.drop(1).collect { _localState.update { it.copy(tripActionError = null) } }
        }
    }

    fun attachToken(token: String) {
        this.token = token
        // The manual correction is stored per token, so it is loaded again whenever the token is
        // attached.
        _localState.update { it.copy(manualLocation = DriverLocationStore.load(context, token)) }
        refreshTripRecovery()
    }

    /** Going online starts the foreground service; going offline stops it. */
    fun toggleOnline() {
        val state = uiState.value
        val intent = Intent(context, DriverOnlineService::class.java)
        // Connecting and reconnecting count as online, so pressing the toggle during a connection
        // attempt cancels it; goOffline is asked first, then the service is stopped.
        if (state.isOnline || state.isConnecting || state.isReconnecting) {
            service?.goOffline()
            context.stopService(intent)
        } else if (token.isNotBlank()) {
            // An earlier refusal is cleared before a new attempt, so its dialog does not reappear.
            _localState.update { it.copy(onlineRejectedMsg = null) }
            ContextCompat.startForegroundService(context, intent.putExtra(DriverOnlineService.EXTRA_TOKEN, token))
        }
    }

    /**
     * Without a running service, accepting or rejecting an offer does nothing and shows no error.
     */
    fun acceptOffer(tripId: Int) { service?.acceptOffer(tripId) }

    fun rejectOffer(tripId: Int) { service?.rejectOffer(tripId) }

    /** [pickupCode] is the passenger's code, "office-confirmed" or null where none is asked. */
    fun advanceTripStage(pickupCode: String?) { service?.advanceStage(pickupCode) ?: noConnection() }

    /**
     * With no service running, the elvis branch shows the offline error instead.
     */
    fun cancelTripByDriver() { service?.cancelTrip() ?: noConnection() }

    fun submitRating(rating: Int, comment: String) {
        // Ignored when no rating is pending; with no service, only the offline error is set.
        val tripId = uiState.value.pendingRatingTripId ?: return
        val service = service ?: return _localState.update { it.copy(ratingError = OFFLINE_ERROR) }
        // Loading is set before the coroutine starts; rateTrip's result (an error string, or null)
        // becomes ratingError, and the service captured above is used even if a newer one starts
        // meanwhile.
        _localState.update { it.copy(ratingLoading = true, ratingError = null) }
        viewModelScope.launch {
            val error = service.rateTrip(tripId, rating, comment)
            _localState.update { it.copy(ratingLoading = false, ratingError = error) }
        }
    }

    /**
     * Ignored when no service is running.
     */
    fun skipRating() { service?.skipRating() }

    /** True when the message went out; ChatScreen then waits for it to come back confirmed. */
    fun sendChatMessage(text: String): Boolean =
        (service?.sendChat(text) == true).also { if (!it) noConnection() }

    fun markChatRead() { service?.markChatRead() }

    fun dismissOnlineRejected() {
        // Cleared on both sides, since DriverUiState falls back to the service's message when the
        // local one is null.
        _localState.update { it.copy(onlineRejectedMsg = null) }
        service?.dismissOnlineRejected()
    }

    fun dismissTripActionError() {
        // Same two-sided clear as the refusal message.
        _localState.update { it.copy(tripActionError = null) }
        service?.dismissTripActionError()
    }

    fun refreshLocationState(isForeground: Boolean = true, emitStartupEvent: Boolean = false) {
        // Without a running service there is nothing to refresh and no timing is logged; the event
        // tag depends on isForeground.
        val service = service ?: return
        service.refreshLocationState()
        if (emitStartupEvent) service.logLocationTiming(if (isForeground) "startup" else "startup_background")
    }

    /** Retries the channel and re-reads the trip; a trip open on the server brings the service back. */
    fun refreshTripRecovery() {
        // With a service running, only the channel is resumed and the server is not asked.
        service?.let { return it.resumeConnection() }
        val auth = token.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            val active = runCatching { trips.getDriverActiveTrip(auth).body() }.getOrNull()
            // After the network call, the code checks again that no service has started and that
            // the token is unchanged, so a token switched meanwhile or a service started by
            // toggleOnline does not lead to a second start; a failed request yields null and does
            // nothing.
            if (active?.active == true && service == null && auth == token) {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, DriverOnlineService::class.java).putExtra(DriverOnlineService.EXTRA_TOKEN, auth),
                )
            }
        }
    }

    fun toggleCorrectionMode() = _localState.update { it.copy(correctionMode = !it.correctionMode) }

    fun setManualLocation(lat: Double, lng: Double) {
        // Coordinates that fail the check are dropped without saving anything or leaving
        // correction mode.
        if (!areValidCoordinates(lat, lng)) return
        val point = MapPoint(lat, lng, "موقعیت اصلاح‌شده", PinKind.DRIVER)
        // The point is stored before state updates and reloadManualLocation runs after, so the
        // service reloads once the store already holds the new point.
        DriverLocationStore.save(context, token, point)
        _localState.update { it.copy(manualLocation = point, correctionMode = false) }
        service?.reloadManualLocation()
    }

    fun clearManualLocation() {
        // Saving null removes the correction for this token; myLocation then falls back to GPS.
        DriverLocationStore.save(context, token, null)
        _localState.update { it.copy(manualLocation = null, correctionMode = false) }
        service?.reloadManualLocation()
    }

    /** The screen's own GPS feed; the fix is dropped once it is 30 s old. */
    fun updateMyLocation(point: MapPoint, fixElapsedRealtimeNanos: Long, accuracyMeters: Float) {
        // A NaN accuracy counts as unknown and is kept; a known accuracy must pass
        // isUsableAccuracy or the fix is ignored.
        if (!accuracyMeters.isNaN() && !isUsableAccuracy(accuracyMeters)) return
        _localState.update { it.copy(myLocation = point) }
        // The previous timer is cancelled so only the newest fix's age decides when the location
        // is cleared.
        fixExpiry?.cancel()
        fixExpiry = viewModelScope.launch { clearMyLocationWhenFixExpires(fixElapsedRealtimeNanos, this@DriverViewModel) }
    }

    /**
     * Shown as tripActionError, which the trip screens read.
     */
    private fun noConnection() = _localState.update { it.copy(tripActionError = OFFLINE_ERROR) }

    private companion object {
        /**
         * The same text is used for both the rating error and the trip action error.
         */
        const val OFFLINE_ERROR = "اتصال به سرور برقرار نیست؛ دوباره تلاش کنید."
    }
}
