/*
 * Drives the driver side of MainActivity under Robolectric against a fresh StubBackend per test,
 * while passengers are played through OkHttp REST calls and a trip WebSocket. start() points the
 * app at the server and prepares the device: location and notification permissions, GPS on, an
 * internet-capable network and a battery-optimisation exemption. Each test first calls
 * startShell(), which saves a seeded driver session before building the activity, and then
 * goOnline() where offers are needed. requestTrip records each passenger's token, which
 * passengerTrip and the chat socket read afterwards, so both need an earlier requestTrip for the
 * same mobile.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.JsonParser
import ir.pelnenex.taxi.stubs.CITY_LAT
import ir.pelnenex.taxi.stubs.CITY_LNG
import ir.pelnenex.taxi.stubs.StubBackend
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Collections

/** The driver's live screens, from MainActivity's driver shell against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class DriverShellTest {
    private lateinit var backend: StubBackend
    /**
     * The first argument is the harness's timeoutMs, so each wait gives up after 20 seconds unless
     * a call passes its own limit.
     */
    private val h = ComposeHarness(20_000)
    /**
     * A getter, so every read returns the application of the test now running rather than one
     * captured when the class was built.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))
    private val http = OkHttpClient()
    /**
     * Set only by goOnline; tests that never go online leave it null, and stop() skips it then.
     */
    private var service: ServiceController<DriverOnlineService>? = null

    @Before
    fun start() {
        backend = StubBackend.start()
        // Set on every run because each StubBackend has its own base URL, and before any test
        // builds MainActivity.
        System.setProperty("pelnenex.baseUrl", backend.baseUrl)
        // The notification grant lets DriverOnlineService post the foreground notification that
        // the first test checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        locations.setLocationEnabled(true)
        // The gps test turns location off again before it builds the shell.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Robolectric's default network lacks the internet capability, which the app reads as offline.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attached to the active network, which is the one whose capabilities are read back.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Exempt from battery optimisation, so going online asks nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @After
    fun stop() {
        service?.destroy()
        backend.shutdown()
    }

    @Test
    fun onlineOffersStagesWithPickupCodeRatingHistoryAndOffline() {
        startShell()
        goOnline()
        // goOnline has already built the service, so the !! only fails if that step was skipped.
        assertNotNull("foreground notice", shadowOf(service!!.get()).lastForegroundNotification)

        // A rejected offer goes away; the next trip's offer is accepted.
        requestTrip("09350000001")
        h.waitFor("درخواست سفر جدید")
        // The countdown may already have ticked once before the read, so either 15 or 14 is
        // accepted, in Persian digits.
        assert(h.has("۱۵") || h.has("۱۴")) { "countdown: ${h.texts()}" }
        h.click("رد سفر")
        h.waitUntil("offer dropped") { !h.has("درخواست سفر جدید") }
        // A second passenger, so this trip's id can be used for the pickup code and for the
        // server-side checks.
        val trip = requestTrip("09350000002")
        h.click("قبول سفر")
        h.waitFor("به سمت مبدأ")

        h.click("رسیدم به مبدأ")
        h.waitFor("منتظر سوار شدن مسافر")
        h.click("شروع سفر")
        val code = backend.pickupCode(trip)!!
        // A code that is always wrong: 2222 when the real code is 1111, otherwise 1111, so the
        // error text at the next wait must appear.
        h.type("کد چهاررقمی", if (code == "1111") "2222" else "1111")
        h.click("تأیید کد و شروع سفر")
        h.waitFor("کد سوار شدن مسافر نادرست است")
        h.type("کد چهاررقمی", code)
        h.click("تأیید کد و شروع سفر")
        h.waitFor("سفر در حال انجام است")
        h.click("پایان سفر")

        h.waitFor("به مسافر امتیاز دهید")
        h.click("امتیاز 4")
        h.click("ثبت امتیاز")
        // JsonElement.toString() gives "4" only for a JSON number; a string value would print with
        // quotes and never match.
        h.waitUntil("the rating on the server") { passengerTrip(trip, "09350000002")["rating_by_driver"].toString() == "4" }
        assertEquals("completed", backend.tripStatus(trip))

        // History: the trip stands under «completed», not under «cancelled».
        val tripCode = passengerTrip(trip, "09350000002")["trip_code"].asString
        h.click("سفرها")
        h.waitFor("سفر $tripCode")
        h.click("لغو شده")
        h.waitFor("سفری در این دسته نیست")
        h.click("تکمیل شده")
        h.waitFor("سفر $tripCode")

        // Going offline tells the server and stops the service.
        h.click("آنلاین")
        h.waitUntil("offline on the server") { !backend.isOnline(DRIVER) }
        // nextStoppedService removes the head of Robolectric's stop queue, so this checks the
        // first stop request.
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun chatBothWaysThenDriverCancels() {
        startShell()
        goOnline()
        val trip = requestTrip("09350000003")
        h.click("قبول سفر")
        h.waitFor("به سمت مبدأ")

        // Synchronized because onMessage runs on OkHttp's thread while waitUntil polls from the
        // test thread.
        val heard = Collections.synchronizedList(mutableListOf<String>())
        val passenger = http.newWebSocket(
            Request.Builder().url(backend.baseUrl.replace("http", "ws") + "ws/trip/$trip/")
                .header("Authorization", "Token ${passengerTokens["09350000003"]}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { heard += text }
            },
        )
        h.click("پیام به مسافر")
        h.type("پیام خود را بنویسید", "نزدیک مبدأ هستم")
        h.click("ارسال")
        h.waitUntil("the passenger hears it") { heard.toList().any { "نزدیک مبدأ هستم" in it } }
        passenger.send("""{"action":"chat_message","text":"الان می‌آیم"}""")
        h.waitFor("الان می‌آیم")
        // Close code 1000 is a normal closure under the WebSocket standard.
        passenger.close(1000, null)
        h.click("بازگشت")

        h.click("لغو سفر")
        // The first tap opens a confirmation, and its button shows the same text, so clickLast
        // picks the later node.
        clickLast("لغو سفر")
        h.waitUntil("cancelled on the server") { backend.tripStatus(trip) == "cancelled_by_driver" }
        h.waitFor("سفرها")
        h.click("سفرها")
        h.click("لغو شده")
        h.waitFor("سفر ${passengerTrip(trip, "09350000003")["trip_code"].asString}")
    }

    @Test
    fun gpsOffAndNoPermissionNoticesManualCorrectionAndProfile() {
        // Turned off before the shell starts, so the app's first location check sees it disabled.
        locations.setLocationEnabled(false)
        // The city's answer comes after the map is ready; without a fix the map still moves there.
        backend.lateReplies["api/geo/config/"] = 1_500
        val activity = startShell()
        // The !! fails the test here if the layout holds no MapView.
        val map = findMap(activity.window.decorView)!!
        // Waits up to 5 seconds, a limit passed for this wait alone, for the camera target to
        // equal the city constants exactly.
        h.waitUntil("the map on the city", 5_000) {
            map.map.cameraTarget.latitude == CITY_LAT && map.map.cameraTarget.longitude == CITY_LNG
        }
        h.waitFor("موقعیت مکانی خاموش است")
        locations.setLocationEnabled(true)
        // Location is back on, so the notice can only change because the permission is now denied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        h.waitFor("دسترسی موقعیت مکانی داده نشده است")

        // Correction: a tap on the map sets the driver's point by hand, and GPS can take over again.
        h.click("اصلاح موقعیت روی نقشه")
        // A tap is a DOWN then an UP at the map's centre; both events carry time 0.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.width / 2f, map.height / 2f, 0))
        }
        h.click("بازگشت به GPS")
        h.waitFor("اصلاح موقعیت روی نقشه")

        h.click("پروفایل")
        h.waitFor("سلامت اپ")
    }

    /**
     * Depth-first in child order; returns the first MapView found, or null when the tree holds
     * none.
     */
    private fun findMap(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findMap(g.getChildAt(it)) } }

    private fun startShell(): MainActivity {
        // The session must be saved before the activity is built; seedDriver returns the token
        // stored with it.
        SessionStore.save(app, backend.seedDriver(DRIVER), "driver", DRIVER)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The offline switch label marks the shell as ready.
        h.waitFor("آفلاین")
        return activity
    }

    /** Flips the switch, runs the service Android would start, and feeds GPS until the server counts the driver ready. */
    private fun goOnline() {
        h.click("آفلاین")
        var intent: Intent? = null
        // Robolectric only records the start request, so the recorded intent is captured here.
        h.waitUntil("the service start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // Builds the service from that intent and runs onCreate, then onStartCommand with flags 0
        // and startId 1.
        service = Robolectric.buildService(DriverOnlineService::class.java, intent).create().startCommand(0, 1)
        var tick = 0
        h.waitUntil("ready for offers") {
            // A fix goes out on the first poll and on every 30th after it (ticks 0, 30, 60...), so
            // fresh positions keep arriving while the wait runs.
            if (tick++ % 30 == 0) fix()
            h.has("آماده دریافت سفر") && backend.isOnline(DRIVER)
        }
    }

    /**
     * The time and elapsedRealtimeNanos use the current clocks so the fix is fresh; accuracy is 8
     * m.
     */
    private fun fix() = locations.simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 29.6100
            longitude = 52.5300
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )

    /**
     * Mobile to token, filled by requestTrip; a missing mobile would send the header "Token null".
     */
    private val passengerTokens = mutableMapOf<String, String>()

    /** A passenger near the driver asks for a trip through the REST API; returns its id. */
    private fun requestTrip(mobile: String): Int {
        val token = backend.login(mobile).also { passengerTokens[mobile] = it }
        // The origin lies 0.002° north and east of fix(), about 0.3 km, so the trip is near the
        // driver.
        val body = """{"origin_lat":29.612,"origin_lng":52.532,"dest_lat":29.640,"dest_lng":52.500,"payment_method":"cash"}"""
        val reply = http.newCall(
            Request.Builder().url(backend.baseUrl + "api/trips/request/").header("Authorization", "Token $token")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body!!.string() }
        // Throws if the reply has no numeric id, which fails the test at the request.
        return JsonParser.parseString(reply).asJsonObject["id"].asInt
    }

    /**
     * A GET as the passenger; the reply must be a JSON object, or the parse throws.
     */
    private fun passengerTrip(trip: Int, mobile: String) = http.newCall(
        Request.Builder().url(backend.baseUrl + "api/trips/$trip/").header("Authorization", "Token ${passengerTokens[mobile]}").build(),
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /** Clicks the last clickable node showing exactly [text], e.g. a dialog's button over the screen's own. */
    private fun clickLast(text: String) {
        // The text must equal one entry of the node's text list exactly, and the node or one of
        // its ancestors must be clickable; throws if no node qualifies.
        val node = h.nodes().last { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
                generateSequence(n) { it.parent }.any { it.config.getOrNull(SemanticsActions.OnClick) != null }
        }
        // Walks up to the nearest clickable node, since the text often sits inside the clickable
        // container.
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!()
        // Lets Compose process the click before the next step.
        h.pump()
    }

    private companion object {
        /**
         * Used both as the session's mobile and as the driver's key on the stub server.
         */
        const val DRIVER = "09121112233"
    }
}
