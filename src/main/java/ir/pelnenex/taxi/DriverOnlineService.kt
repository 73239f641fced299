/*
 * Runs the driver's foreground service: it keeps one driver channel open, streams location packets
 * built from GPS fixes or a manual correction, and folds offers, acceptance, trip stages, chat and
 * rating into one DriverServiceState flow. Channel frames, GPS callbacks and most public commands
 * are relaunched on a single-worker scope, so they read and write the outbox, epoch, last fix and
 * state one step at a time. onStartCommand must come first to pick up the token and call connect.
 * Each channel open re-announces online, and an ok reply marks the driver online, which lets
 * applyLocationHealth start GPS, and starts the ping loop. Acks from the server pass through the
 * outbox and the proof to set serverDispatchReady, while the companion flows expose the instance
 * and its last state to the rest of the app.
 */
package ir.pelnenex.taxi

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request

/**
 * The driver's foreground location service. While it runs it holds the driver live channel
 * (`ws/driver/`), sends GPS fixes as location packets and keeps offers, the active trip and its
 * chat in [uiState]. Going online starts it; going offline or logging out stops it.
 */
class DriverOnlineService : Service() {
    /**
     * Process-wide flows that outlive any one instance, plus the token extra key and the budget
     * for trip recovery retries.
     */
    companion object {
        /** The running service's last state, read by the offer push gate; null before any run. */
        val diagnosticState = MutableStateFlow<DriverServiceState?>(null)

        /** The running instance, so the view model can mirror and command it. */
        internal val running = MutableStateFlow<DriverOnlineService?>(null)
        /**
         * Intent extra holding the session token; onStartCommand strips a leading "Token " prefix
         * from it.
         */
        const val EXTRA_TOKEN = "token"
        /**
         * With these values recovery reads at most four times, waiting 1 s, 2 s, then 3 s between
         * reads (RECOVERY_RETRY_MS times the try count) before giving up on the fourth failure.
         */
        private const val RECOVERY_RETRIES = 3
        private const val RECOVERY_RETRY_MS = 1_000L
    }

    /**
     * Changed through update, so socket callbacks and UI calls that do not run on the worker still
     * apply atomically; uiState is the read-only view.
     */
    internal val _state = MutableStateFlow(DriverServiceState())
    val uiState: StateFlow<DriverServiceState> = _state
    /**
     * Also a liveness key: onDestroy nulls it, and recovery compares it with the auth it started
     * with, dropping work from a replaced or ended session.
     */
    @Volatile internal var token: String? = null
    internal val trips: TripRepository = RemoteTripRepository(ApiClient.service)
    /**
     * activateTrip and forward status changes call changed, clearActiveTrip calls retire with the
     * trip id, and recovery checks current(revision) and mayRestore before restoring anything.
     */
    internal val tripFence = DriverTripRecoveryFence()
    @Volatile internal var socket: RecoveringWebSocket? = null
    @Volatile internal var locationCallback: LocationCallback? = null
    /**
     * Each accepted fix sets it back to true; while it is false currentFix ignores the last fix.
     */
    @Volatile internal var providerAvailable = true
    /**
     * Elapsed-realtime milliseconds of the last accepted fix, that is its nanos divided by
     * 1,000,000.
     */
    internal var gpsElapsedMillis = 0L
    internal var notificationOffline = false
    /**
     * Set once the server answers online with ok.
     */
    internal var notificationConfirmed = false

    // One worker at a time, so channel frames, GPS fixes and commands never interleave mid-step.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Numbers each location packet with an id and session; reset on each channel open, cancelled
     * on a failed send, and turns an ack into a receipt or null.
     */
    private val outbox = DriverLocationOutbox()
    private val proof = DriverServerLocationProof()
    /**
     * Generation counter for GPS fixes, stamped on every packet and passed with invalidatedAtNanos
     * to the proof.
     */
    private var epoch = 0L
    private var invalidatedAtNanos = 0L
    private var lastFix: GpsFix? = null
    /**
     * Elapsed-realtime milliseconds of the last requestLocationUpdates call; the ping loop weighs
     * it against the fix time to decide when to register afresh.
     */
    private var gpsRequestedMillis: Long? = null
    private var chat: TripSocket? = null
    /**
     * Watches for a sent stage or cancel to show up in the server's trip reads; a stage rejection
     * frame cancels it.
     */
    private var stageJob: Job? = null
    /**
     * Never set back to null in this class, so startPings runs the loop at most once per instance,
     * until scope is cancelled.
     */
    private var pingJob: Job? = null
    /**
     * A later rateTrip call replaces it; a rate frame completes whichever deferred is current.
     */
    @Volatile private var ratingReply: CompletableDeferred<JsonObject>? = null

    /**
     * nanos is the elapsed-realtime time of the fix; accuracy is NaN for a manual point built in
     * dispatchFix.
     */
    private class GpsFix(val lat: Double, val lng: Double, val heading: Float?, val nanos: Long, val accuracy: Float)

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Starts both state collectors before publishing the instance: one hands each state to
     * DiagnosticStateCollector, the other turns state into the foreground notice.
     */
    override fun onCreate() {
        super.onCreate()
        scope.launch { _state.collect(DiagnosticStateCollector) }
        scope.launch {
            // distinctUntilChanged keeps the notification from being rebuilt for state changes
            // that leave the notice the same.
            _state.map { foregroundNotice(it, it.isReconnecting) }.distinctUntilChanged()
                .collect(ConnectionNoticeCollector(this@DriverOnlineService))
        }
        running.value = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android wants the notice within seconds of startForegroundService; a location service
        // without location permission is refused.
        try {
            // Id 1000 names the foreground notification; the first notice is built with all three
            // connection flags false.
            startForeground(1000, buildNotification(driverConnectionNotice(false, false, false, isCargoApp())))
        } catch (_: SecurityException) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The service holds the bare session token, as SessionStore gives it and as the stage read expects.
        val auth = intent?.getStringExtra(EXTRA_TOKEN)?.removePrefix("Token ")?.trim() ?: SessionStore.loadToken(this)
        // A missing or blank token stops the service; the token it already holds is ignored, so a
        // redelivered intent opens no second socket.
        if (auth.isNullOrBlank()) {
            stopSelf()
        } else if (auth != token) {
            token = auth
            scope.launch { connect(auth) }
        }
        // START_REDELIVER_INTENT hands the token intent back if the system restarts the service.
        return START_REDELIVER_INTENT
    }

    /**
     * The token is nulled first, so work still in flight sees the session gone; scope is cancelled
     * only after the socket, chat and GPS are shut.
     */
    override fun onDestroy() {
        token = null
        socket?.close()
        chat?.disconnect()
        stopGps()
        scope.cancel()
        // Stopped means offline, also for the offer push gate.
        _state.value = DriverServiceState()
        diagnosticState.value = _state.value
        // compareAndSet clears running only while it still points at this instance.
        running.compareAndSet(this, null)
        super.onDestroy()
    }

    /**
     * Resets state to connecting with the manual location stored for this token, then builds the
     * driver channel request and leaves reconnection to RecoveringWebSocket.
     */
    private fun connect(auth: String) {
        _state.value = DriverServiceState(isConnecting = true, manualLocation = DriverLocationStore.load(this, auth))
        val request = Request.Builder()
            .url(ApiClient.wsBaseUrl + "ws/driver/")
            .addHeader("Authorization", authorization(auth))
            .addHeader("X-Tenant", BuildConfig.TENANT_SLUG)
            .build()
        // Open and message callbacks are relaunched on scope; the disconnect and reject callbacks
        // update state directly inside the callback.
        socket = RecoveringWebSocket(
            request = request,
            onOpen = { scope.launch { channelOpened() } },
            onMessage = { text -> scope.launch { onFrame(text) } },
            onDisconnected = {
                _state.update { it.copy(isReconnecting = true, serverDispatchReady = false) }
            },
            onRejected = {
                _state.update {
                    // Rejection leaves the driver offline and not reconnecting, and shows a
                    // message asking for a new sign-in.
                    it.copy(isOnline = false, isConnecting = false, isReconnecting = false,
                        onlineRejectedMsg = "نشست شما معتبر نیست؛ دوباره وارد شوید.")
                }
            },
        ).also { it.connect() }
    }

    /**
     * Each open or reopen starts a new outbox session and resets the proof with it, so acks from
     * before a drop cannot prove readiness; the online frame carries lastFix even if it is stale,
     * then the trip is re-read.
     */
    private suspend fun channelOpened() {
        proof.reset(outbox.reset())
        _state.update { it.copy(isReconnecting = false) }
        val point = lastFix
        send("online") {
            point?.let { addProperty("lat", it.lat); addProperty("lng", it.lng) }
        }
        recoverTripAfterConnection()
    }

    private suspend fun onFrame(text: String) {
        // Text that does not parse to a JSON object is dropped without a reply.
        val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val tripId = frame.int("trip_id")
        when (frame.str("type")) {
            "online" -> if (frame.bool("ok")) {
                // Now that isOnline is true, applyLocationHealth may start GPS; then a first
                // location packet goes out and the ping loop starts.
                notificationConfirmed = true
                _state.update { it.copy(isOnline = true, isConnecting = false, onlineRejectedMsg = null) }
                applyLocationHealth()
                sendLocation()
                startPings()
            } else {
                _state.update {
                    it.copy(isOnline = false, isConnecting = false,
                        onlineRejectedMsg = frame.str("error") ?: "آنلاین شدن ممکن نیست.")
                }
            }
            "location_ack" -> {
                val now = SystemClock.elapsedRealtimeNanos()
                // now is elapsed-realtime nanos, handed to the outbox in milliseconds; a null
                // receipt ends handling of this ack.
                val receipt = outbox.receive(frame.long("id"), frame.str("session"), frame.bool("ready"), now / 1_000_000)
                    ?: return
                // The proof records the receipt against the current epoch and invalidation time,
                // and readiness is recomputed from whether the proof is still fresh.
                proof.receive(receipt, epoch, now, invalidatedAtNanos)
                _state.update { it.copy(serverDispatchReady = proof.fresh(epoch, now, invalidatedAtNanos)) }
            }
            "offer" -> if (tripId != null) addOffer(tripId, frame)
            "offer_gone" -> _state.update { s -> s.copy(offers = s.offers.filter { it.tripId != tripId }) }
            "accept" -> if (tripId != null) acceptanceAnswered(tripId, frame.str("state"), frame.str("status"))
            "stage" -> if (!frame.bool("ok") && tripId == _state.value.activeTripId) {
                // Only a rejected stage for the active trip is handled: the confirmation watch
                // stops and the server's error, if any, is shown. An ok stage changes nothing
                // here.
                stageJob?.cancel()
                _state.update { it.copy(actionPending = false, tripActionError = frame.str("error")) }
            }
            "trip_status" -> if (tripId != null) frame.str("status")?.let { applyTripStatus(tripId, it) }
            "rate" -> ratingReply?.complete(frame)
        }
    }

    /**
     * Offers are ignored while a trip is active or an acceptance is pending.
     */
    private fun addOffer(tripId: Int, frame: JsonObject) {
        val s = _state.value
        if (s.activeTripId != null || s.pendingAcceptanceTripId != null) return
        // timeout_s or OFFER_COUNTDOWN_SECONDS in milliseconds; for example timeout_s 20 gives
        // 20,000 ms, a wall-clock deadline 20 s from now and removal 20 s later.
        val timeout = (frame.int("timeout_s") ?: OFFER_COUNTDOWN_SECONDS) * 1000L
        val offer = TripOffer(
            tripId = tripId,
            fare = frame.double("fare"),
            originLat = frame.double("origin_lat"),
            originLng = frame.double("origin_lng"),
            destLat = frame.double("dest_lat"),
            destLng = frame.double("dest_lng"),
            distanceKm = frame.double("distance_km"),
            originAddress = frame.str("origin_address").orEmpty(),
            destAddress = frame.str("dest_address").orEmpty(),
            passengerName = frame.str("passenger_name").orEmpty(),
            paymentMethod = frame.str("payment_method") ?: "cash",
            deadlineMs = System.currentTimeMillis() + timeout,
            pickupCodeRequired = frame.get("pickup_code_required")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true,
        )
        // A repeated offer for the same trip replaces the old entry and moves to the end of the
        // list; any cancel notice is cleared.
        _state.update { it.copy(offers = it.offers.filter { o -> o.tripId != tripId } + offer, cancelNotice = false) }
        // Removes the offer once its time is up, whether or not the driver answered.
        scope.launch {
            delay(timeout)
            _state.update { st -> st.copy(offers = st.offers.filter { it.tripId != tripId }) }
        }
    }

    fun acceptOffer(tripId: Int) {
        scope.launch {
            val auth = token ?: return@launch
            if (_state.value.pendingAcceptanceTripId != null || _state.value.activeTripId != null) return@launch
            // Saved first, so a restart can still ask the server how the acceptance ended.
            val saved = savePendingAcceptance(auth, tripId)
            // acceptanceUncertain starts true when the pending acceptance could not be saved.
            _state.update { it.copy(pendingAcceptanceTripId = tripId, acceptanceUncertain = !saved) }
            // If the accept frame went out, the reply gets 10 s to arrive over the channel; if the
            // send failed, or the trip is still pending after that, the server is asked directly.
            if (send("accept", tripId)) delay(10_000)
            if (_state.value.pendingAcceptanceTripId == tripId) checkAcceptance(auth, tripId)
        }
    }

    fun rejectOffer(tripId: Int) {
        scope.launch {
            _state.update { s -> s.copy(offers = s.offers.filter { it.tripId != tripId }) }
            send("reject", tripId)
        }
    }

    private suspend fun checkAcceptance(auth: String, tripId: Int) {
        // A thrown call, an error status or an empty body leaves the acceptance pending and marked
        // uncertain.
        val answer = runCatching { trips.getDriverAcceptance(auth, tripId) }.getOrNull()
        val body = answer?.body()
        if (answer != null && answer.isSuccessful && body != null) acceptanceAnswered(tripId, body.state, body.status)
        else _state.update { it.copy(acceptanceUncertain = true) }
    }

    /**
     * Any answer clears the stored pending acceptance. "accepted" activates the trip with the
     * listed offer's details, or with none, and then re-reads the server's active trip. Any other
     * state drops the offer, and the unavailable error is shown only when this trip was the
     * pending one.
     */
    private suspend fun acceptanceAnswered(tripId: Int, state: String?, status: String?) {
        token?.let { DriverPendingAcceptanceStore.clear(this, it) }
        val offer = _state.value.offers.firstOrNull { it.tripId == tripId }
        if (state == "accepted") {
            activateTrip(tripId, offer, status ?: "accepted")
            if (offer == null) recoverTripAfterConnection()
        } else {
            _state.update { s ->
                s.copy(
                    pendingAcceptanceTripId = null,
                    acceptanceUncertain = false,
                    offers = s.offers.filter { it.tripId != tripId },
                    tripActionError = if (s.pendingAcceptanceTripId == tripId) "این سفر دیگر در دسترس نیست." else s.tripActionError,
                )
            }
        }
    }

    /**
     * Bumps the fence so recovery reads started earlier are dropped, resets per-trip fields
     * (offers, acceptance, notices, rating, chat) and opens the trip's chat; with no info the
     * previous activeTripInfo is kept.
     */
    private fun activateTrip(tripId: Int, info: TripOffer?, status: String) {
        tripFence.changed()
        _state.update {
            it.copy(
                activeTripId = tripId, activeTripStatus = status, activeTripInfo = info ?: it.activeTripInfo,
                offers = emptyList(), pendingAcceptanceTripId = null, acceptanceUncertain = false,
                cancelNotice = false, pendingRatingTripId = null, chatMessages = emptyList(), hasUnreadChat = false,
            )
        }
        openChat(tripId)
    }

    /** Sends the next stage; the change itself is confirmed from the server's trip reads. */
    fun advanceStage(pickupCode: String?) {
        scope.launch {
            val s = _state.value
            val auth = token ?: return@launch
            val tripId = s.activeTripId ?: return@launch
            val current = s.activeTripStatus ?: return@launch
            // Stages run accepted to arrived to started to completed; any other status sends
            // nothing, and neither does a pending action.
            val next = when (current) {
                "accepted" -> "arrived"
                "arrived" -> "started"
                "started" -> "completed"
                else -> return@launch
            }
            if (s.actionPending) return@launch
            val sent = send("stage", tripId) {
                addProperty("status", next)
                pickupCode?.let { addProperty("pickup_code", it) }
            }
            // A failed send shows the channel-down error and leaves actionPending false.
            if (!sent) return@launch _state.update { it.copy(tripActionError = CHANNEL_DOWN_MESSAGE) }
            _state.update { it.copy(actionPending = true, tripActionError = null) }
            // The watch is a child of this launch; advanceTripStage gets the old status, token and
            // trip id.
            stageJob = launch { advanceTripStage(current, auth, tripId) }
        }
    }

    fun cancelTrip() {
        scope.launch {
            val auth = token ?: return@launch
            val tripId = _state.value.activeTripId ?: return@launch
            // The status before cancelling is the baseline that the trip reads must move away
            // from.
            val status = _state.value.activeTripStatus
            if (!send("cancel", tripId) { addProperty("reason", "driver") }) {
                return@launch _state.update { it.copy(tripActionError = CHANNEL_DOWN_MESSAGE) }
            }
            // Confirmed like a stage: the server's trip reads show the cancellation.
            stageJob = launch {
                // A non-null new status is applied like any other, so cancelled_by_driver clears
                // the trip with no rating prompt.
                awaitTripStatusChange(status) { readDriverTripStatus(trips, auth, tripId) }?.let { applyTripStatus(tripId, it) }
            }
        }
    }

    /** Rates the passenger over the channel; null when the server took it, else the error shown. */
    suspend fun rateTrip(tripId: Int, score: Int, comment: String): String? {
        // The deferred is installed before sending, so a fast rate frame always finds a listener.
        val answer = CompletableDeferred<JsonObject>()
        ratingReply = answer
        val sent = send("rate", tripId) {
            addProperty("score", score)
            addProperty("comment", comment)
        }
        // Waits at most 10 s. A failed send or a timeout returns the channel-down message; a reply
        // without ok true returns its error, or that message when it has none.
        val reply = if (sent) withTimeoutOrNull(10_000) { answer.await() } else null
        if (reply?.bool("ok") != true) return reply?.str("error") ?: CHANNEL_DOWN_MESSAGE
        // The rating prompt is cleared only if it still refers to this trip.
        _state.update { if (it.pendingRatingTripId == tripId) it.copy(pendingRatingTripId = null) else it }
        return null
    }

    fun skipRating() = _state.update { it.copy(pendingRatingTripId = null) }

    /**
     * False when no chat socket is open or TripSocket refuses the message.
     */
    fun sendChat(text: String): Boolean = chat?.sendMessage(text) == true

    fun markChatRead() = _state.update { it.copy(hasUnreadChat = false) }

    fun dismissOnlineRejected() = _state.update { it.copy(onlineRejectedMsg = null) }

    fun dismissTripActionError() = _state.update { it.copy(tripActionError = null) }

    /**
     * Sends the offline frame and ignores whether it went out; no state changes here.
     */
    fun goOffline() {
        send("offline")
    }

    /** Retries a waiting channel at once and re-reads the trip. */
    fun resumeConnection() {
        scope.launch { resumePendingConnection() }
    }

    /**
     * Replaces any earlier chat socket with one for this trip, relaunches live messages and status
     * pushes on scope, and merges the stored history once it loads; a failed history read merges
     * nothing.
     */
    private fun openChat(tripId: Int) {
        val auth = token ?: return
        chat?.disconnect()
        chat = TripSocket(
            auth,
            tripId,
            { _, _, _ -> },
            onChatMessage = { message -> scope.launch { addChat(tripId, listOf(message)) } },
            onTripStatus = { status -> scope.launch { applyTripStatus(tripId, status) } },
        ).also { it.connect() }
        scope.launch {
            val history = runCatching { trips.getTripMessages(auth, tripId).body() }.getOrNull().orEmpty()
            addChat(tripId, history)
        }
    }

    /** Merges messages by id; any new line from the passenger counts as unread. */
    private fun addChat(tripId: Int, messages: List<ChatMessage>) = _state.update { s ->
        if (s.activeTripId != tripId) return@update s
        // fresh is taken against the state before merging, so only ids not already held can raise
        // the unread flag; history that re-delivers a passenger line already shown leaves it read.
        val fresh = messages.filter { m -> s.chatMessages.none { it.id == m.id } }
        s.copy(
            chatMessages = mergeChatMessages(s.chatMessages, messages),
            hasUnreadChat = s.hasUnreadChat || fresh.any { it.sender_role != "driver" },
        )
    }

    /**
     * Applies only to the active trip. completed ends it and asks for a rating;
     * cancelled_by_driver ends it without one; any other terminal status ends it and shows the
     * cancel notice; a forward step bumps the fence and stores the status; a repeated or backward
     * status is dropped.
     */
    private fun applyTripStatus(tripId: Int, status: String) {
        val current = _state.value
        if (current.activeTripId != tripId) return
        when {
            status == "completed" -> clearActiveTrip()
            status == "cancelled_by_driver" -> clearActiveTrip(rate = false)
            isTerminalTripStatus(status) -> {
                clearActiveTrip(rate = false)
                showCancelNotice()
            }
            isForwardDriverStatus(current.activeTripStatus, status) -> {
                tripFence.changed()
                _state.update { it.copy(activeTripStatus = status) }
            }
        }
    }

    /** Ends the active trip; a completed one ([rate]) waits for the driver's rating. */
    internal fun clearActiveTrip(rate: Boolean = true) {
        val tripId = _state.value.activeTripId ?: return
        // The retired id is what recovery's mayRestore check is asked about before a trip is
        // restored.
        tripFence.retire(tripId)
        chat?.disconnect()
        chat = null
        // With rate false an earlier pending rating is kept as it was.
        _state.update {
            it.copy(
                activeTripId = null, activeTripStatus = null, activeTripInfo = null, actionPending = false,
                chatMessages = emptyList(), hasUnreadChat = false,
                pendingRatingTripId = if (rate) tripId else it.pendingRatingTripId,
            )
        }
    }

    /**
     * Showing the notice also drops any pending rating.
     */
    internal fun showCancelNotice() = _state.update { it.copy(cancelNotice = true, pendingRatingTripId = null) }

    /** Restores a trip (or a pending acceptance) the server still holds, e.g. after a restart. */
    internal suspend fun recoverTripAfterConnection() {
        val auth = token ?: return
        // A pending acceptance saved before a restart is settled before the active trip is read.
        DriverPendingAcceptanceStore.load(this, auth)?.let { checkAcceptance(auth, it) }
        val version = tripFence.revision
        var tries = 0
        var active: DriverActiveTripResponse? = null
        while (active == null) {
            val read = runCatching { trips.getDriverActiveTrip(auth) }.getOrNull()
            // A success with an empty body means the server holds no active trip.
            active = read?.takeIf { it.isSuccessful }?.let {
                it.body() ?: DriverActiveTripResponse(false, null, null, null, null, null, null, null, null, null, null, null, null)
            }
            // A failed read is tried again, after a short wait, while the rule allows its status
            // (no answer at all counts as retryable); otherwise recovery waits for the next resume.
            if (active == null) {
                if (++tries > RECOVERY_RETRIES || read != null && !shouldRetryTripRecovery(read.code())) return
                delay(RECOVERY_RETRY_MS * tries)
                // A changed or cleared token during the wait abandons recovery.
                if (token != auth) return
            }
        }
        // A newer stage or trip arrived while reading: this answer is out of date.
        if (!tripFence.current(version) || token != auth) return
        val tripId = active.trip_id
        val status = active.status
        val current = _state.value
        // A live trip is restored only if the fence allows it; a different id activates it with
        // the server's details, while the same id only applies its status. With no active trip on
        // the server and no local action in flight, the local trip's own status is read, so a trip
        // that ended while disconnected gets cleared.
        if (active.active && tripId != null && status != null && tripFence.mayRestore(tripId)) {
            if (current.activeTripId != tripId) activateTrip(tripId, active.toOffer(tripId), status)
            else applyTripStatus(tripId, status)
        } else if (!active.active && current.activeTripId != null && !current.actionPending) {
            readDriverTripStatus(trips, auth, current.activeTripId)?.let { applyTripStatus(current.activeTripId, it) }
        }
    }

    /**
     * Missing numbers become 0.0, payment defaults to cash, the pickup code to required and source
     * to app; deadlineMs is left to TripOffer's default.
     */
    private fun DriverActiveTripResponse.toOffer(tripId: Int) = TripOffer(
        tripId = tripId,
        fare = fare ?: 0.0,
        originLat = origin_lat ?: 0.0,
        originLng = origin_lng ?: 0.0,
        destLat = dest_lat ?: 0.0,
        destLng = dest_lng ?: 0.0,
        distanceKm = distance_km ?: 0.0,
        originAddress = origin_address.orEmpty(),
        destAddress = dest_address.orEmpty(),
        passengerName = passenger_name.orEmpty(),
        paymentMethod = payment_method ?: "cash",
        cargo = cargo,
        pickupCodeRequired = pickup_code_required ?: true,
        source = source ?: "app",
    )

    /**
     * Registers at most once: high-accuracy updates at DriverLocationTiming's interval go to
     * GpsLocationCallback on the main looper, and the request time is kept for the ping loop.
     */
    @SuppressLint("MissingPermission")
    private fun startGps() {
        if (locationCallback != null) return
        val callback = GpsLocationCallback(this)
        locationCallback = callback
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, DriverLocationTiming.UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(DriverLocationTiming.MIN_UPDATE_INTERVAL_MS)
            .build()
        try {
            gpsRequestedMillis = SystemClock.elapsedRealtime()
            LocationServices.getFusedLocationProviderClient(this)
                .requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
            // No permission: the health reports it and the next refresh tries again.
            locationCallback = null
        }
    }

    /**
     * Clearing the callback lets the next startGps register again.
     */
    private fun stopGps() {
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it) }
        locationCallback = null
    }

    /** Re-reads location settings and the fix, and tells the server when readiness changed. */
    fun refreshLocationState() {
        scope.launch { if (applyLocationHealth()) sendLocation() }
    }

    /** True when the health changed. */
    private fun applyLocationHealth(): Boolean {
        // GPS starts here only with permission and while online. serverDispatchReady can only drop
        // in this method, never rise; a fresh ack is needed to raise it.
        val environment = readDriverLocationEnvironment(this)
        if (environment.permitted && _state.value.isOnline) startGps()
        val before = _state.value.locationHealth
        // The health is told whether dispatchFix finds any point, GPS or manual, not only whether
        // GPS has a fix.
        val health = driverLocationHealth(environment, dispatchFix(environment.enabled) != null)
        _state.update {
            it.copy(
                locationHealth = health,
                isGpsTracking = locationCallback != null,
                serverDispatchReady = it.serverDispatchReady && health == DriverLocationHealth.READY,
            )
        }
        return health != before
    }

    internal fun updateGps(lat: Double, lng: Double, heading: Float?, fixNanos: Long, accuracy: Float) {
        scope.launch {
            // A fix whose known accuracy isUsableAccuracy rejects is dropped; NaN accuracy passes.
            // Each kept fix replaces lastFix, moves the map pin, re-checks health and sends a
            // packet.
            if (!accuracy.isNaN() && !isUsableAccuracy(accuracy)) return@launch
            lastFix = GpsFix(lat, lng, heading, fixNanos, accuracy)
            val fixMillis = fixNanos / 1_000_000
            gpsElapsedMillis = fixMillis
            providerAvailable = true
            _state.update { it.copy(myLocation = MapPoint(lat, lng, "موقعیت من", PinKind.DRIVER, heading)) }
            applyLocationHealth()
            sendLocation()
            // Runs as a child of this launch with the fix time, so the expiry check is tied to
            // this very fix.
            launch { delayedGpsInvalidate(fixMillis) }
        }
    }

    /** The fix expired: a new epoch, so receipts for older packets no longer count. */
    internal fun invalidateGps() {
        epoch += 1
        // The cut-off time is passed to currentFix's check and to the proof as the moment of this
        // invalidation.
        invalidatedAtNanos = SystemClock.elapsedRealtimeNanos()
        lastFix = null
        proof.clear()
        _state.update { it.copy(myLocation = null, serverDispatchReady = false) }
        applyLocationHealth()
        sendLocation()
    }

    /**
     * The last fix counts only while the provider is available and isCurrentDriverFix accepts it
     * against now and the last invalidation.
     */
    private fun currentFix() = lastFix?.takeIf {
        providerAvailable && isCurrentDriverFix(it.nanos, SystemClock.elapsedRealtimeNanos(), invalidatedAtNanos)
    }

    /** What the server dispatches by: the manual correction unless GPS is strict, else the GPS fix. */
    private fun dispatchFix(locationEnabled: Boolean): GpsFix? {
        val gps = currentFix()
        val manual = _state.value.manualLocation
        val point = dispatchDriverPoint(manual, gps?.let { MapPoint(it.lat, it.lng, "GPS") }, locationEnabled, BuildConfig.STRICT_GPS_DISPATCH)
        return when {
            point == null -> null
            // Identity tells which source dispatchDriverPoint picked; a manual point becomes a fix
            // stamped now with NaN accuracy, which sendLocation leaves out.
            point === manual -> GpsFix(point.lat, point.lng, null, SystemClock.elapsedRealtimeNanos(), Float.NaN)
            else -> gps
        }
    }

    /** The view model saved or cleared a manual correction. */
    fun reloadManualLocation() {
        scope.launch {
            // A cleared token reads as no manual location.
            _state.update { it.copy(manualLocation = token?.let { t -> DriverLocationStore.load(this@DriverOnlineService, t) }) }
            if (applyLocationHealth()) sendLocation()
        }
    }

    /**
     * Every call queues a packet, even with no fix: it then carries no coordinates, a fix time of
     * 0 and unavailable true. It is also unavailable when health is not READY, and a failed send
     * cancels the outbox entry so no ack is awaited for it.
     */
    private fun sendLocation() {
        val fix = dispatchFix(readDriverLocationEnvironment(this).enabled)
        val unavailable = fix == null || _state.value.locationHealth != DriverLocationHealth.READY
        val packet = outbox.enqueue(epoch, fix?.nanos ?: 0L, SystemClock.elapsedRealtime(), unavailable)
        val sent = send("location") {
            addProperty("id", packet.id)
            addProperty("session", packet.session)
            addProperty("epoch", packet.epoch)
            fix?.let {
                addProperty("lat", it.lat)
                addProperty("lng", it.lng)
                addProperty("heading", it.heading)
                addProperty("accuracy", it.accuracy.takeIf { a -> !a.isNaN() })
            }
            addProperty("unavailable", unavailable)
        }
        if (!sent) outbox.cancel(packet.id, packet.session)
    }

    // Keeps the server's view of the driver current between fixes; faster during a trip.
    private fun startPings() {
        // Returns at once if the loop already runs, so a repeated ok online reply starts no second
        // loop.
        if (pingJob != null) return
        pingJob = scope.launch {
            while (true) {
                // The interval is read again each round, so starting or ending a trip takes effect
                // after the current wait.
                delay(if (_state.value.activeTripId != null) DriverLocationTiming.TRIP_PING_MS else DriverLocationTiming.IDLE_PING_MS)
                // No fix for a while: register afresh, which makes the provider look again.
                val fixMillis = lastFix?.let { it.nanos / 1_000_000 }
                if (DriverLocationTiming.needsFreshRequest(SystemClock.elapsedRealtime(), fixMillis, gpsRequestedMillis)) {
                    // stopGps clears the callback so applyLocationHealth can register again right
                    // away, while online and permitted.
                    stopGps()
                    applyLocationHealth()
                }
                sendLocation()
            }
        }
    }

    internal fun logLocationTiming(event: String) {
        // age is null when there is no fix.
        val age = lastFix?.let { (SystemClock.elapsedRealtimeNanos() - it.nanos) / 1_000_000 }
        Log.d("DriverLocation", "$event fix_age_ms=$age health=${_state.value.locationHealth} ready=${_state.value.serverDispatchReady}")
    }

    /**
     * Creates the high-importance channel once on Android O and later; tapping the ongoing notice
     * opens MainActivity with CLEAR_TOP, and updates alert only on the first post.
     */
    internal fun buildNotification(notice: DriverConnectionNotice): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "سفرها", NotificationManager.IMPORTANCE_HIGH))
        }
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notice.title)
            .setContentText(notice.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notice.message))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    /**
     * Builds {type, trip_id, then fill's fields} and returns false when there is no socket or it
     * refuses the text; callers use that to show the channel-down error or to cancel an outbox
     * packet.
     */
    private fun send(type: String, tripId: Int? = null, fill: JsonObject.() -> Unit = {}): Boolean {
        val frame = JsonObject().apply {
            addProperty("type", type)
            tripId?.let { addProperty("trip_id", it) }
            fill()
        }
        return socket?.send(frame.toString()) == true
    }

    /**
     * Only primitive members are read; a missing, null, object or array member reads as null, as
     * 0.0 for double and as false for bool.
     */
    private fun JsonObject.value(name: String): JsonElement? = get(name)?.takeIf { it.isJsonPrimitive }
    private fun JsonObject.str(name: String) = value(name)?.asString
    private fun JsonObject.int(name: String) = value(name)?.asInt
    private fun JsonObject.long(name: String) = value(name)?.asLong
    private fun JsonObject.double(name: String) = value(name)?.asDouble ?: 0.0
    private fun JsonObject.bool(name: String) = value(name)?.asBoolean == true
}

/**
 * Notification channel id shared by every foreground notice of the service.
 */
private const val CHANNEL = "pelnenex_trips"
private const val CHANNEL_DOWN_MESSAGE = "اتصال به سرور برقرار نیست؛ دوباره تلاش کنید."
