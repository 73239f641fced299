package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import ir.pelnenex.taxi.stubs.StubBackend
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The driver's live side, service and view model, against the stubs/ server: online with the
 * foreground service and its notice, acknowledged location packets, offers, stages with the
 * pickup code, chat both ways, rating, the driver's cancel, the location notices and going offline.
 */
@RunWith(RobolectricTestRunner::class)
class DriverLiveTest {
    private lateinit var backend: StubBackend
    private val h = ComposeHarness(timeoutMs = 25_000)
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val locations get() = app.getSystemService(LocationManager::class.java)!!
    private var controller: ServiceController<DriverOnlineService>? = null

    @Before
    fun start() {
        backend = StubBackend.start()
        System.setProperty("pelnenex.baseUrl", backend.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun stop() {
        controller?.destroy()
        backend.shutdown()
    }

    @Test
    fun driverGoesOnlineTakesTripsChatsRatesCancelsAndGoesOffline() {
        // The token as the driver shell hands it over.
        val vm = DriverViewModel(app).apply { attachToken("Token " + backend.seedDriver(DRIVER)) }
        val passenger = backend.login(PASSENGER)
        val state = { vm.uiState.value }

        // Online: the service starts in the foreground, and an acknowledged fix makes the driver ready.
        vm.toggleOnline()
        val service = startedService()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        h.waitUntil("online, GPS requested") { state().isOnline && state().isGpsTracking && backend.isOnline(DRIVER) }
        gpsFix()
        h.waitUntil("server-confirmed location") { state().service.serverDispatchReady }
        assertEquals(DriverLocationHealth.READY, state().service.locationHealth)
        h.waitUntil("online notice") { notice().contains("آنلاین") }

        // A waiting trip is offered and accepted.
        val trip = requestTrip(passenger)
        h.waitUntil("offer") { state().offers.any { it.tripId == trip } }
        vm.acceptOffer(trip)
        h.waitUntil("accepted") { state().activeTripId == trip && state().activeTripStatus == "accepted" }

        // Chat both ways over the trip socket.
        val heard = CopyOnWriteArrayList<ChatMessage>()
        val rider = TripSocket(passenger, trip, { _, _, _ -> }, onChatMessage = { heard += it }).apply { connect() }
        h.waitUntil("rider's socket") { rider.sendMessage("سلام، کجایید؟") }
        h.waitUntil("rider's line") { state().chatMessages.any { it.sender_role == "passenger" } && state().hasUnreadChat }
        vm.markChatRead()
        h.waitUntil("driver's chat open") { service.sendChat("تا دو دقیقه دیگر می‌رسم") }
        h.waitUntil("driver's line at the rider") { heard.any { it.sender_role == "driver" } }
        h.waitUntil("read") { !state().hasUnreadChat && state().chatMessages.size == 2 }
        rider.disconnect()

        // Stages: arrived, a wrong pickup code is refused, the right one starts, then completed.
        // The trip socket goes quiet, so each stage is confirmed by the REST read alone, at once.
        synchronized(backend.lock) { backend.trips[trip]!!.sockets.clear() }
        vm.advanceTripStage(null)
        h.waitUntil("arrived", 5_000) { state().activeTripStatus == "arrived" && !state().service.actionPending }
        assertNull(state().tripActionError)
        val code = backend.pickupCode(trip)!!
        vm.advanceTripStage(if (code == "1234") "4321" else "1234")
        h.waitUntil("wrong code error") { state().tripActionError?.contains("کد") == true }
        assertEquals("arrived", backend.tripStatus(trip))
        vm.dismissTripActionError()
        vm.advanceTripStage(code)
        h.waitUntil("started", 5_000) { state().activeTripStatus == "started" && !state().service.actionPending }
        assertNull(state().tripActionError)
        // Once the trip ends the server answers the active-trip read with an empty body.
        backend.emptyWhenNoTrip = true
        vm.advanceTripStage(null)
        h.waitUntil("completed", 5_000) { state().activeTripId == null && state().pendingRatingTripId == trip }
        assertEquals("completed", backend.tripStatus(trip))

        // The driver rates the passenger.
        vm.submitRating(5, "مسافر خوش‌برخورد")
        h.waitUntil("rated") { state().pendingRatingTripId == null && !state().ratingLoading }
        assertNull(state().ratingError)

        // A second trip: the driver accepts, then cancels it.
        gpsFix()
        val second = requestTrip(passenger)
        h.waitUntil("second offer") { state().offers.any { it.tripId == second } }
        vm.acceptOffer(second)
        h.waitUntil("second accepted") { state().activeTripId == second }
        vm.cancelTripByDriver()
        h.waitUntil("cancelled") { state().activeTripId == null }
        assertEquals("cancelled_by_driver", backend.tripStatus(second))
        assertNull(state().pendingRatingTripId)

        // A third trip is rejected: the offer leaves the screen and the server.
        gpsFix()
        val third = requestTrip(passenger)
        h.waitUntil("third offer") { state().offers.any { it.tripId == third } }
        vm.rejectOffer(third)
        h.waitUntil("rejected") { state().offers.isEmpty() && backend.offerFor(DRIVER) == null }

        // Location off, then permission missing: the health and the notice say so.
        shadowOf(locations).setLocationEnabled(false)
        vm.refreshLocationState()
        h.waitUntil("GPS-off notice") {
            state().service.locationHealth == DriverLocationHealth.SERVICES_OFF && notice().contains("خاموش")
        }
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        vm.refreshLocationState()
        h.waitUntil("no-permission notice") {
            state().service.locationHealth == DriverLocationHealth.PERMISSION_MISSING && notice().contains("دسترسی")
        }

        // Offline: the service is stopped and the server sees the driver gone.
        vm.toggleOnline()
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller!!.destroy()
        controller = null
        h.waitUntil("offline") { !state().isOnline && !backend.isOnline(DRIVER) }
    }

    @Test
    fun walletDebtRefusesOnlineAndStopsTheService() {
        val vm = DriverViewModel(app).apply { attachToken(backend.seedDriver(DRIVER)) }
        backend.office.adjustWallet(DRIVER, -250_000)
        vm.toggleOnline()
        startedService()
        h.waitUntil("refusal") { vm.uiState.value.onlineRejectedMsg?.contains("کیف پول") == true }
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        vm.dismissOnlineRejected()
        h.waitUntil("dismissed") { vm.uiState.value.onlineRejectedMsg == null }
    }

    @Test
    fun aManualCorrectionStandsInForGpsUntilCleared() {
        val vm = DriverViewModel(app).apply { attachToken(backend.seedDriver(DRIVER)) }
        vm.toggleOnline()
        startedService()
        h.waitUntil("online without a fix") { vm.uiState.value.isOnline && !vm.uiState.value.service.serverDispatchReady }
        vm.setManualLocation(35.7020, 51.4020)
        h.waitUntil("ready at the corrected point") { vm.uiState.value.service.serverDispatchReady }
        assertEquals(35.7020, vm.uiState.value.myLocation!!.lat, 1e-9)
        vm.clearManualLocation()
        h.waitUntil("no fix again") { vm.uiState.value.service.locationHealth == DriverLocationHealth.NO_FIX }
    }

    @Test
    fun anOpenTripBringsTheServiceBackAndIsRestored() {
        val token = backend.seedDriver(DRIVER)
        // The driver took a trip, then the app died: the server still holds it as accepted.
        backend.driverSays(DRIVER, """{"type":"online","lat":35.701,"lng":51.401}""")
        backend.driverSays(DRIVER, """{"type":"location","id":1,"session":"s","epoch":0,"lat":35.701,"lng":51.401}""")
        val trip = requestTrip(backend.login(PASSENGER))
        assertEquals(trip, backend.offerFor(DRIVER))
        backend.driverSays(DRIVER, """{"type":"accept","trip_id":$trip}""")

        val vm = DriverViewModel(app).apply { attachToken(token) }
        h.waitUntil("service restarted") { shadowOf(app).peekNextStartedService() != null }

        // The service's own read is refused with a 403, which the rule does not retry.
        backend.outages[ACTIVE_TRIP] = 403
        startedService()
        h.waitUntil("the refused read") { backend.outages[ACTIVE_TRIP] == null }
        Thread.sleep(3_000) // past the retry wait
        h.pump()
        assertNull(vm.uiState.value.activeTripId)

        // On resume the read first meets a 503, which is retried: the trip comes back.
        backend.outages[ACTIVE_TRIP] = 503
        vm.refreshTripRecovery()
        h.waitUntil("trip restored") { vm.uiState.value.activeTripId == trip && vm.uiState.value.activeTripStatus == "accepted" }
        assertNull(backend.outages[ACTIVE_TRIP])
        assertEquals(35.70, vm.uiState.value.activeTripInfo!!.originLat, 0.001)

        // The office ends the trip unheard; on resume the empty active-trip answer sends recovery to the history.
        backend.emptyWhenNoTrip = true
        synchronized(backend.lock) { backend.trips[trip]!!.sockets.clear(); backend.channels.remove(DRIVER) }
        backend.office.cancelTrip(trip)
        vm.refreshTripRecovery()
        h.waitUntil("trip ended", 5_000) { vm.uiState.value.activeTripId == null && vm.uiState.value.cancelNotice }
    }

    /** The service the app asked for, started as Android would. */
    private fun startedService(): DriverOnlineService {
        val started = shadowOf(app).nextStartedService
        assertEquals(DriverOnlineService::class.java.name, started.component?.className)
        controller = Robolectric.buildService(DriverOnlineService::class.java, started).create().startCommand(0, 1)
        return controller!!.get()
    }

    private fun gpsFix() = shadowOf(locations).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.7010
            longitude = 51.4010
            accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )

    private fun requestTrip(passenger: String): Int = runBlocking {
        RemoteTripRepository(ApiClient.service, cargoMode = false)
            .requestTrip(passenger, TripRequestBody(35.7000, 51.4000, 35.7600, 51.4100, "cash"))
            .body()!!.id
    }

    private fun notice(): String =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1000)
            ?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()

    private companion object {
        const val DRIVER = "09121230001"
        const val PASSENGER = "09351230002"
        const val ACTIVE_TRIP = "api/driver/trips/active/"
    }
}
