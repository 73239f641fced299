/*
 * Exercises the StubBackend directly over real HTTP and WebSocket with OkHttp, and through the
 * stub's hooks for seeding, login and playing drivers; no Android runtime is involved. JUnit
 * builds a new instance for each test, so each test starts its own stub, and @After shuts it down.
 * call() sends optional JSON with a Token header and returns the status together with the parsed
 * body. Drivers are played by passing socket-style frames to driverSays and reading its JSON
 * reply.
 */
package ir.pelnenex.taxi

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ir.pelnenex.taxi.stubs.StubBackend
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Rules of the stubs/ server that the app-level tests never reach: two drivers racing for one
 * offer, offers running out and the search window ending in no_driver, the trip socket's
 * handshake refusals, a top-up verified twice, and the OTP limits.
 */
class StubBackendRulesTest {
    /**
     * Created as a field, so each test method gets its own server.
     */
    private val backend = StubBackend.start()
    private val http = OkHttpClient()

    @After
    fun stop() = backend.shutdown()

    /**
     * Sends a GET without a body and a POST with one. The reply must be a JSON object, or parsing
     * throws.
     */
    private fun call(path: String, token: String?, body: String? = null): Pair<Int, JsonObject> {
        val request = Request.Builder().url(backend.baseUrl + path)
        token?.let { request.header("Authorization", "Token $it") }
        body?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        // use() closes the response once its body is read.
        return http.newCall(request.build()).execute().use { it.code to JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    private fun requestTrip(token: String) = call(
        "api/trips/request/", token,
        """{"origin_lat":35.6997,"origin_lng":51.338,"dest_lat":35.7448,"dest_lng":51.3753,"payment_method":"cash"}""",
    ).second["id"].asInt

    /**
     * Seeding alone is not enough; the online frame with a position is what makes the driver
     * eligible for offers.
     */
    private fun online(mobile: String) {
        backend.seedDriver(mobile)
        backend.driverSays(mobile, """{"type":"online","lat":35.70,"lng":51.34}""")
    }

    /**
     * The !! requires driverSays to answer every frame this test sends.
     */
    private fun say(mobile: String, frame: String) = JsonParser.parseString(backend.driverSays(mobile, frame)!!).asJsonObject

    @Test
    fun firstAcceptWinsAndTheOtherDriverLosesTheOffer() {
        online("09350000001")
        online("09350000002")
        val trip = requestTrip(backend.login("09350000003"))
        assertEquals(trip, backend.offerFor("09350000001"))
        // Both online drivers hold the same offer before anyone accepts.
        assertEquals(trip, backend.offerFor("09350000002"))

        assertEquals("accepted", say("09350000001", """{"type":"accept","trip_id":$trip}""")["state"].asString)
        // Once the first driver accepts, the offer is withdrawn from the other, whose own accept
        // is then answered with "taken".
        assertNull(backend.offerFor("09350000002"))
        assertEquals("taken", say("09350000002", """{"type":"accept","trip_id":$trip}""")["state"].asString)
        // The pickup code guards the start; the wrong one is refused with «کد».
        say("09350000001", """{"type":"stage","trip_id":$trip,"status":"arrived"}""")
        val wrong = say("09350000001", """{"type":"stage","trip_id":$trip,"status":"started","pickup_code":"0"}""")
        assertEquals(true, wrong["error"].asString.contains("کد"))
    }

    @Test
    fun unansweredOffersExpireAndTheSearchEndsWithNoDriver() {
        // With these windows, the sleeps below land past each deadline: 400 ms is more than the
        // 200 ms offer timeout, and 400 + 700 = 1100 ms is more than the 800 ms search window.
        backend.offerTimeoutMs = 200
        backend.searchWindowMs = 800
        online("09350000011")
        val trip = requestTrip(backend.login("09350000012"))
        assertEquals(trip, backend.offerFor("09350000011"))
        Thread.sleep(400)
        assertNull(backend.offerFor("09350000011"))
        // An accept after the offer timed out is answered with "expired", not "taken".
        assertEquals("expired", say("09350000011", """{"type":"accept","trip_id":$trip}""")["state"].asString)
        Thread.sleep(700)
        assertEquals("no_driver", backend.tripStatus(trip))
    }

    @Test
    fun tripSocketRefusesUnknownTokensAndStrangers() {
        val trip = requestTrip(backend.login("09350000021"))
        // Completes with 101 on a successful upgrade; otherwise with the HTTP status of the
        // refusal, or -1 if there is no response.
        fun handshake(token: String): Int {
            val code = CompletableFuture<Int>()
            // Replacing "http" turns http into ws and https into wss.
            val url = backend.baseUrl.replace("http", "ws") + "ws/trip/$trip/"
            http.newWebSocket(
                Request.Builder().url(url).header("Authorization", "Token $token").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        code.complete(101)
                        webSocket.close(1000, null)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        code.complete(response?.code ?: -1)
                    }
                },
            )
            // Throws after 5 s if neither callback fires.
            return code.get(5, TimeUnit.SECONDS)
        }
        assertEquals(401, handshake("unknown"))
        // A logged-in passenger who does not own the trip is refused with 403; an unknown token
        // gets 401.
        assertEquals(403, handshake(backend.login("09350000022")))
        assertEquals(101, handshake(backend.login("09350000021")))
    }

    @Test
    fun topUpIsCreditedOnceAndOtpHasLimits() {
        val token = backend.login("09350000031")
        val payment = call("api/passenger/wallet/topup/request/", token, """{"amount":20000}""").second["payment_id"].asInt
        // Both verifications return a balance of 20,000, so the second one does not credit the
        // payment again.
        repeat(2) {
            val (code, body) = call("api/passenger/wallet/topup/verify/", token, """{"payment_id":$payment}""")
            assertEquals(200 to 20_000L, code to body["new_balance"].asLong)
        }

        val mobile = """{"mobile":"09350000032"}"""
        assertEquals(200, call("api/auth/request-otp/", null, mobile).first)
        // A second OTP request straight after the first is refused with 429.
        assertEquals(429, call("api/auth/request-otp/", null, mobile).first)
        val otp = backend.lastOtp("09350000032")
        val wrong = """{"mobile":"09350000032","code":"000000","role":"passenger"}"""
        // Each wrong try gets 400; the fifth one also uses up the code.
        repeat(5) { assertEquals(400, call("api/auth/verify-otp/", null, wrong).first) }
        // Five wrong tries burn the code: the right one no longer logs in.
        val right = """{"mobile":"09350000032","code":"$otp","role":"passenger"}"""
        assertEquals(400, call("api/auth/verify-otp/", null, right).first)
    }
}
