package ir.pelnenex.taxi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The passenger's route, fare and active trip. Tracking of one trip runs under a generation number:
 * starting or ending tracking moves it on, so late socket events and refreshes of an earlier trip
 * are dropped by the extension functions that check it.
 */
class PassengerTripViewModel : ViewModel() {
    internal val _state = MutableStateFlow(PassengerTripUiState())
    val uiState: StateFlow<PassengerTripUiState> = _state.asStateFlow()

    internal val trips: TripRepository get() = Repositories.trips
    internal var token: String = ""
    internal var trackingGeneration = 0L
    internal var locationRevision = 0L
    internal var socketConnected = false
    internal var refreshJob: Job? = null
    // Milliseconds on the nanoTime clock after which the shown driver position is stale.
    internal var driverLocationDeadline = Long.MAX_VALUE
    internal var foreground = true
    internal var lastTripRefreshMs = 0L
    internal var tripSocket: TripSocket? = null
    private var trackingJob: Job? = null
    private var fareJob: Job? = null
    private val refreshes = CoalescingRefresh()

    /** A new token starts from a clean state and picks up a trip the server still holds open. */
    fun attachToken(token: String) {
        if (token == this.token) return
        stopTracking()
        this.token = token
        _state.value = PassengerTripUiState()
        viewModelScope.launch {
            try {
                val outcome = trips.getActiveTrip(token)
                val trip = outcome.body()?.trip
                if (outcome.isSuccessful && outcome.body()?.active == true && trip != null && token == this@PassengerTripViewModel.token) {
                    _state.update { it.copy(activeTrip = trip) }
                    startTracking(trip)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Without the active trip the home tab simply starts with route selection.
            }
        }
    }

    fun setForeground(value: Boolean) {
        val resumed = value && !foreground
        foreground = value
        // Coming back to the screen refreshes at once instead of waiting for the next poll.
        val trip = _state.value.activeTrip
        if (resumed && trip != null && !isTerminalTripStatus(trip.status)) {
            val generation = trackingGeneration
            viewModelScope.launch { refreshTrip(trip.id, generation) }
        }
    }

    /** A map tap sets the origin first, then the destination; later taps move the destination. */
    fun onMapClick(lat: Double, lng: Double) {
        if (!validRoutePoint(MapPoint(lat, lng, ""))) {
            _state.update { it.copy(message = "این نقطه خارج از محدوده خدمات است.") }
            return
        }
        setPoint(_state.value.origin == null, lat, lng, null)
    }

    /** A place from search or favourites becomes the origin or the destination. */
    fun pickPlace(origin: Boolean, place: GeoPlace) {
        val label = listOf(place.name, place.address).filter { it.isNotBlank() }.distinct().joinToString("، ")
        setPoint(origin || _state.value.origin == null, place.lat, place.lng, label)
    }

    private fun setPoint(origin: Boolean, lat: Double, lng: Double, address: String?) {
        // A shown trip, open or finished, is closed first through its own screen.
        if (_state.value.activeTrip != null) return
        val point = MapPoint(lat, lng, if (origin) "مبدأ" else "مقصد", if (origin) PinKind.ORIGIN else PinKind.DEST)
        _state.update {
            if (origin) it.copy(origin = point, originAddress = address, fare = null, message = null)
            else it.copy(dest = point, destAddress = address, fare = null, message = null)
        }
        if (address == null) reverseGeocode(origin, point)
        retryFare()
    }

    private fun reverseGeocode(origin: Boolean, point: MapPoint) {
        val token = token
        viewModelScope.launch {
            try {
                val address = trips.reverseGeo(token, point.lat, point.lng).body()?.address?.takeIf { it.isNotBlank() }
                    ?: return@launch
                // Only written while the same point is still chosen.
                _state.update {
                    when {
                        origin && it.origin == point -> it.copy(originAddress = address)
                        !origin && it.dest == point -> it.copy(destAddress = address)
                        else -> it
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The label falls back to "point selected on the map".
            }
        }
    }

    /** Back on the home tab: drops the destination, then the origin; false when nothing is left. */
    fun popRouteStep(): Boolean {
        val current = _state.value
        return when {
            current.dest != null -> {
                fareJob?.cancel()
                _state.update { it.copy(dest = null, destAddress = null, fare = null, message = null, loading = false) }
                true
            }
            current.origin != null -> {
                _state.update { it.copy(origin = null, originAddress = null, message = null) }
                true
            }
            else -> false
        }
    }

    /** Estimates the fare for the chosen route; a newer route cancels an estimate in flight. */
    fun retryFare() {
        val current = _state.value
        val origin = current.origin ?: return
        val dest = current.dest ?: return
        fareJob?.cancel()
        _state.update { it.copy(loading = true, message = null, fare = null) }
        val cargo = if (isCargoApp()) current.cargo.forEstimate() else null
        fareJob = viewModelScope.launch {
            try {
                val outcome = trips.estimateFare(token, FareEstimateBody(origin.lat, origin.lng, dest.lat, dest.lng, cargo))
                val fare = outcome.body()?.fare
                _state.update {
                    if (outcome.isSuccessful && fare != null) it.copy(fare = fare, loading = false)
                    else it.copy(loading = false, message = errorText(outcome))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, message = passengerDataException(e)) }
            }
        }
    }

    fun updateCargo(specs: CargoSpecs) {
        _state.update { it.copy(cargo = specs) }
        retryFare()
    }

    /** Payment before the request is local; on an open trip it goes to the server under its lock rule. */
    fun setPaymentMethod(method: String) {
        val trip = _state.value.activeTrip
        if (trip == null || isTerminalTripStatus(trip.status)) {
            // A refusal of the earlier choice (e.g. a short wallet) no longer stands.
            _state.update { it.copy(paymentMethod = method, message = null) }
            return
        }
        val current = trip.payment_method ?: "cash"
        if (!canChooseTripPayment(method, current, trip.payment_method_locked == true)) return
        viewModelScope.launch {
            try {
                val outcome = trips.changePaymentMethod(token, trip.id, PaymentMethodBody(method))
                if (outcome.isSuccessful) {
                    _state.update { it.copy(paymentMethod = method) }
                    refreshTrip(trip.id, trackingGeneration)
                } else {
                    _state.update { it.copy(message = errorText(outcome)) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(message = passengerDataException(e)) }
            }
        }
    }

    fun requestTrip() {
        val current = _state.value
        val origin = current.origin ?: return
        val dest = current.dest ?: return
        if (current.loading || isTripOpen()) return
        // A finished trip (for example no_driver) gives way to the new request.
        stopTracking()
        _state.update { it.copy(loading = true, message = null, activeTrip = null, chatMessages = emptyList(), hasUnreadChat = false) }
        viewModelScope.launch {
            try {
                val body = TripRequestBody(
                    origin.lat, origin.lng, dest.lat, dest.lng, current.paymentMethod,
                    cargo = if (isCargoApp()) current.cargo else null,
                    origin_address = readableAddress(current.originAddress),
                    dest_address = readableAddress(current.destAddress),
                )
                val outcome = trips.requestTrip(token, body)
                val trip = outcome.body()
                if (outcome.isSuccessful && trip != null) {
                    _state.update { it.copy(loading = false, activeTrip = trip) }
                    startTracking(trip)
                } else {
                    _state.update { it.copy(loading = false, message = errorText(outcome)) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, message = passengerDataException(e)) }
            }
        }
    }

    /** The cancellation shows only once the server's trip says so. */
    fun cancelTrip() {
        val trip = _state.value.activeTrip ?: return
        if (_state.value.loading) return
        _state.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
            try {
                val outcome = trips.cancelTrip(token, trip.id)
                if (!outcome.isSuccessful) {
                    _state.update { it.copy(loading = false, message = errorText(outcome)) }
                    return@launch
                }
                val fresh = trips.getTrip(token, trip.id).body()
                _state.update { it.copy(loading = false) }
                if (fresh != null && _state.value.activeTrip?.id == trip.id) {
                    _state.update { it.copy(activeTrip = fresh) }
                    if (isCancelledTrip(fresh.status)) handleTripStatusEvent(fresh.status)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, message = passengerDataException(e)) }
            }
        }
    }

    /** Closes a finished trip and returns to a fresh route; the payment choice is kept. */
    fun finishTrip() {
        stopTracking()
        fareJob?.cancel()
        _state.update { PassengerTripUiState(cargo = it.cargo, paymentMethod = it.paymentMethod) }
    }

    fun submitRating(rating: Int, comment: String) {
        val trip = _state.value.activeTrip ?: return
        if (rating !in 1..5 || _state.value.ratingLoading) return
        _state.update { it.copy(ratingLoading = true, ratingError = null) }
        viewModelScope.launch {
            try {
                val outcome = trips.rateTrip(token, trip.id, RateTripBody(rating, comment.trim()))
                if (outcome.isSuccessful) {
                    _state.update { it.copy(ratingLoading = false) }
                    finishTrip()
                } else {
                    _state.update { it.copy(ratingLoading = false, ratingError = errorText(outcome)) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(ratingLoading = false, ratingError = passengerDataException(e)) }
            }
        }
    }

    /** "Later": the rating screen stays closed for this trip, whose summary remains until finished. */
    fun dismissRating() {
        val id = _state.value.activeTrip?.id ?: return
        _state.update { it.copy(ratingDismissedTripId = id, ratingError = null) }
    }

    fun sendChatMessage(text: String): Boolean {
        val clean = text.trim()
        if (clean.isEmpty()) return false
        return tripSocket?.sendMessage(clean.take(500)) ?: false
    }

    fun markChatRead() {
        _state.update { it.copy(hasUnreadChat = false) }
    }

    /**
     * Refreshes never overlap: an answer sent before a status change could otherwise land after the
     * newer one and put the trip back a stage; a refresh asked for meanwhile runs once afterwards.
     */
    internal suspend fun refreshTrip(tripId: Int, generation: Long) =
        refreshes.run("$tripId:$generation") { refreshTripRequest(this, generation, tripId) }

    /** Shows the driver where the snapshot says; null or a stale fix clears the marker. */
    internal fun applyDriverLocation(snapshot: DriverLocationSnapshot?, delaySeconds: Double = 0.0) {
        val age = (snapshot?.age_seconds ?: 0.0) + delaySeconds
        if (snapshot == null || !areValidCoordinates(snapshot.lat, snapshot.lng) || !validLocationAge(age)) {
            driverLocationDeadline = Long.MAX_VALUE
            _state.update { it.copy(driverLocation = null) }
            return
        }
        driverLocationDeadline = System.nanoTime() / 1_000_000 + ((30.0 - age) * 1000).toLong()
        val point = MapPoint(snapshot.lat, snapshot.lng, "راننده", PinKind.DRIVER, snapshot.heading, "driver")
        _state.update { it.copy(driverLocation = point) }
    }

    /** A cancellation ends tracking at once; the cancelling side comes from the status name. */
    internal fun handleTripStatusEvent(status: String) {
        val trip = _state.value.activeTrip ?: return
        val actor = trip.cancellation_actor ?: status.removePrefix("cancelled_by_").takeIf { status.startsWith("cancelled_by_") }
        _state.update { it.copy(activeTrip = trip.copy(status = status, cancellation_actor = actor), loading = false) }
        applyDriverLocation(null)
        tripSocket?.disconnect()
        tripSocket = null
        socketConnected = false
    }

    internal fun loadChatHistory(tripId: Int) {
        val generation = trackingGeneration
        viewModelScope.launch {
            try {
                val outcome = trips.getTripMessages(token, tripId)
                val messages = outcome.body()
                if (!outcome.isSuccessful || messages == null || generation != trackingGeneration) return@launch
                _state.update { it.copy(chatMessages = mergeChatMessages(it.chatMessages, messages)) }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The chat screen loads history itself as well.
            }
        }
    }

    private fun isTripOpen(): Boolean = _state.value.activeTrip?.let { !isTerminalTripStatus(it.status) } == true

    /** Opens the trip socket and the tracking loop for [trip] under a new generation. */
    private fun startTracking(trip: TripResponse) {
        stopTracking()
        if (isTerminalTripStatus(trip.status)) return
        val generation = trackingGeneration
        lastTripRefreshMs = System.nanoTime() / 1_000_000
        val socket = TripSocket(
            token = token,
            tripId = trip.id,
            onDriverLocation = { _, _, _ -> },
            onChatMessage = { message -> viewModelScope.launch { applyChatMessage(generation, message) } },
            onTripStatus = { status -> viewModelScope.launch { applyTripStatusEvent(generation, trip, status) } },
            onConnected = { viewModelScope.launch { onTripSocketConnected(generation, trip) } },
            onDisconnected = { viewModelScope.launch { onTripSocketDisconnected(generation) } },
            onRejected = { viewModelScope.launch { showConnectionNotAllowed(generation) } },
            onLocationSnapshot = { snapshot -> viewModelScope.launch { applyDriverSnapshot(generation, trip, snapshot) } },
        )
        tripSocket = socket
        socket.connect()
        trackingJob = viewModelScope.launch { runTrackingLoop(generation, trip) }
    }

    private fun stopTracking() {
        trackingGeneration++
        trackingJob?.cancel()
        refreshJob?.cancel()
        tripSocket?.disconnect()
        tripSocket = null
        socketConnected = false
        driverLocationDeadline = Long.MAX_VALUE
    }

    private fun errorText(outcome: ApiOutcome<*>): String =
        outcome.errorText?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }?.takeIf { it.isNotBlank() }
            ?: passengerDataHttpError(outcome.code())

    override fun onCleared() {
        stopTracking()
    }
}
