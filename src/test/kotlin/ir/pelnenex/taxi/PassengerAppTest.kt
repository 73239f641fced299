package ir.pelnenex.taxi

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ir.pelnenex.taxi.stubs.StubBackend
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The passenger app from MainActivity against the stubs/ server, with the driver played over its own sockets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PassengerAppTest {
    private lateinit var backend: StubBackend
    private val h = ComposeHarness()
    private val sockets = mutableListOf<Peer>()

    @Before
    fun start() {
        backend = StubBackend.start()
        System.setProperty("pelnenex.baseUrl", backend.baseUrl)
        // Robolectric's default network lacks the internet capability, which the app reads as offline.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun stop() {
        sockets.forEach { it.ws.cancel() }
        backend.shutdown()
    }

    @Test
    fun passengerRequestsTripFollowsDriverChatsRatesAndFindsItInHistory() {
        val driverToken = backend.seedDriver("09123330001", "رضا کریمی")
        val driver = peer("ws/driver/", driverToken)
        driver.send("type" to "online", "lat" to 35.700, "lng" to 51.340)
        driver.await("online")

        // From the login screen as a passenger.
        val mobile = "09123330002"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        h.click("مسافر")
        h.type("شماره موبایل", mobile)
        h.click("دریافت کد")
        h.waitUntil("the demo code filled in") { backend.lastOtp(mobile)?.let(h::has) == true }
        h.click("تأیید و ورود")

        // Origin by a tap on the map, destination by search: the fare shows.
        h.waitFor("مبدأ را روی نقشه بزنید")
        tapMap(activity)
        h.waitFor("مقصد را روی نقشه بزنید")
        searchAndPick("جستجوی آدرس مقصد", "برج میلاد", "بزرگراه شهید همت")
        h.waitFor("کرایه تخمینی")

        // The request reaches the online driver, whose acceptance and position show.
        h.click("درخواست سفر")
        val tripId = driver.await("offer").get("trip_id").asInt
        driver.send("type" to "accept", "trip_id" to tripId)
        driver.await("accept") { it.get("state").asString == "accepted" }
        h.waitFor("راننده سفر را پذیرفت")
        h.waitFor("رضا کریمی")
        driver.send(
            "type" to "location", "id" to 1, "session" to "s1", "epoch" to 1, "lat" to 35.7010, "lng" to 51.3390,
            "heading" to 90, "accuracy" to 5, "unavailable" to false,
        )
        h.waitFor("فاصله راننده تا مبدأ")

        // Chat both ways; the driver speaks over the trip socket.
        val driverChat = peer("ws/trip/$tripId/", driverToken)
        h.click("گفتگو با راننده")
        h.type("پیام خود را بنویسید", "جلوی در هستم")
        h.click("ارسال")
        driverChat.await("chat_message") { it.get("text").asString == "جلوی در هستم" && it.get("sender_role").asString == "passenger" }
        h.click("بازگشت")
        driverChat.send("action" to "chat_message", "text" to "دو دقیقه دیگر می‌رسم")
        h.waitFor("دو دقیقه دیگر می‌رسم") // the driver's message arrives as a card over the map

        // The stages show; the pickup code is the passenger's to tell.
        driver.send("type" to "stage", "trip_id" to tripId, "status" to "arrived")
        h.waitFor("راننده به مبدأ رسید")
        val code = backend.pickupCode(tripId)!!
        h.waitFor("کد سوار شدن: $code")
        driver.send("type" to "stage", "trip_id" to tripId, "status" to "started", "pickup_code" to code)
        h.waitFor("در مسیر مقصد")
        driver.send("type" to "stage", "trip_id" to tripId, "status" to "completed")

        // After completion the passenger rates the driver and the route starts over.
        h.waitFor("سفر به پایان رسید")
        h.click("4 ستاره")
        h.click("ثبت امتیاز")
        h.waitFor("مبدأ را روی نقشه بزنید")

        // The trip is in the history, and its detail carries the rating.
        h.click("منو")
        h.click("سفرهای من")
        h.waitFor("پایان سفر")
        h.click("بزرگراه شهید همت")
        h.waitFor("امتیاز شما: 4 از ۵")
    }

    @Test
    fun favouriteIsSavedUsedAndDeletedTripCancelledAndNameChanged() {
        val mobile = "09123330003"
        SessionStore.save(RuntimeEnvironment.getApplication(), backend.login(mobile, "passenger"), "passenger", mobile)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // A favourite is saved from search, then used as the origin.
        h.waitFor("مبدأ را روی نقشه بزنید")
        searchAndPick("خانه", "میدان ونک", "خیابان ولیعصر")
        h.waitUntil("the search closed") { !h.has("انتخاب مبدأ") }
        h.advance(1_000) // the slots load again from the device store
        h.click("خانه")
        h.click("انتخاب به‌عنوان مبدأ")
        h.waitFor("مقصد را روی نقشه بزنید")
        h.waitFor("میدان ونک")

        // With no driver online the request waits, and the passenger cancels it.
        searchAndPick("جستجوی آدرس مقصد", "فرودگاه مهرآباد", "خیابان معراج")
        // An empty wallet is refused; choosing cash clears the refusal.
        h.click("کیف پول (")
        h.click("درخواست سفر")
        h.waitFor("موجودی کیف پول برای این سفر کافی نیست")
        h.click("پرداخت نقدی")
        h.waitUntil("the refusal gone") { !h.has("موجودی کیف پول برای این سفر کافی نیست") }
        h.click("درخواست سفر")
        h.waitFor("در جستجوی راننده")
        h.click("لغو سفر")
        h.click("تأیید لغو سفر")
        h.waitFor("سفر توسط مسافر لغو شد")
        assertEquals("cancelled_by_passenger", backend.tripStatus(lastTripId(mobile)))
        h.click("بستن")
        h.advance(1_000) // the slots load again from the device store

        // The favourite is deleted: its slot opens the search again.
        h.click("خانه")
        h.click("حذف")
        clickExact("حذف مکان")
        h.waitUntil("the sheet closed") { !h.has("حذف مکان") }
        h.advance(1_000)
        h.click("خانه")
        h.waitFor("انتخاب مبدأ")
        h.click("بستن")

        // The drawer shows the profile name, changed on the profile page.
        h.click("منو")
        h.waitFor("حساب مسافر")
        h.click("حساب کاربری")
        h.type("نام و نام خانوادگی", "س")
        h.click("ذخیره نام")
        h.waitFor("نام باید بین ۲ تا ۵۰ حرف باشد")
        h.type("نام و نام خانوادگی", "سارا احمدی")
        h.click("ذخیره نام")
        h.waitFor("نام ذخیره شد")
        h.click("بازگشت")
        h.click("منو")
        h.waitFor("سارا احمدی")
    }

    private fun searchAndPick(opener: String, query: String, resultText: String) {
        h.click(opener)
        h.type("خیابان، کوچه", query)
        h.advance(500)
        h.click(resultText)
    }

    /** Clicks the control whose own text is exactly [text] (a title may contain the same words). */
    private fun clickExact(text: String) {
        val exact = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } == text }
        h.waitUntil("'$text'") { h.nodes().any(exact) }
        var node: SemanticsNode? = h.nodes().first(exact)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        h.pump()
    }

    private fun lastTripId(mobile: String): Int = synchronized(backend.lock) {
        backend.trips.values.last { it.passenger == mobile }.id
    }

    /** Taps the middle of the map view, as a finger would. */
    private fun tapMap(activity: Activity) {
        lateinit var map: View
        h.waitUntil("the map") { findMap(activity.window.decorView)?.also { map = it } != null && map.width > 0 }
        h.pump(5)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, map.width / 2f, map.height / 2f, 0))
        }
        h.pump()
    }

    private fun findMap(view: View): View? = when (view) {
        is MapView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findMap(view.getChildAt(it)) }
        else -> null
    }

    private fun peer(path: String, token: String) = Peer(backend.baseUrl.replace("http://", "ws://") + path, token).also { sockets += it }

    /** A plain socket with the app's headers; it keeps every JSON frame it receives. */
    private inner class Peer(url: String, token: String) : WebSocketListener() {
        val frames = CopyOnWriteArrayList<JsonObject>()
        val ws: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(url).header("Authorization", "Token $token").header("X-Tenant", "pelnenex-demo").build(),
            this,
        )

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames += JsonParser.parseString(text).asJsonObject
        }

        fun send(vararg fields: Pair<String, Any?>) = check(ws.send(Gson().toJson(mapOf(*fields))))

        fun await(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
            h.waitUntil("a '$type' frame") { frames.any { it.get("type")?.asString == type && match(it) } }
            return frames.first { it.get("type")?.asString == type && match(it) }
        }
    }
}
