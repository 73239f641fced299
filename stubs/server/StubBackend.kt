// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// the engine (MockWebServer behind our own dispatcher), routing, token checks, auth, profile and
// FCM token endpoints, and the helpers tests use.
package ir.pelnenex.taxi.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One request as a route sees it: the session behind its token, path numbers and the JSON body. */
class Call(val req: RecordedRequest, val session: Session?, val args: List<String>) {
    val body: JsonObject by lazy {
        val text = req.body.clone().readUtf8()
        if (text.isBlank()) JsonObject() else try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: RuntimeException) {
            throw Refuse(400, "درخواست نامعتبر است")
        }
    }
    val me: Session get() = session!!
    val n: Int get() = args[0].toInt()

    fun q(name: String): String? = req.requestUrl?.queryParameter(name)
    fun qd(name: String): Double = q(name)?.toDoubleOrNull() ?: throw Refuse(400, "پارامتر $name نامعتبر است")
    fun s(name: String): String? = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString
    fun d(name: String): Double? = s(name)?.toDoubleOrNull()
    fun l(name: String): Long? = d(name)?.toLong()
    fun dd(name: String): Double = d(name) ?: throw Refuse(400, "مقدار $name نامعتبر است")

    /** The named field, or else the body's first string: for bodies whose key the app chose alone. */
    fun anyString(vararg names: String): String? = names.firstNotNullOfOrNull { s(it) }
        ?: body.entrySet().firstOrNull { it.value.isJsonPrimitive && it.value.asJsonPrimitive.isString }
            ?.value?.asString
}

/** A path pattern ({n} is a number) and its handler; [open] routes need no token. */
class Route(val method: String, pattern: String, val open: Boolean = false, val handle: (Call) -> Any?) {
    val regex = Regex("^" + pattern.replace("{n}", "(\\d+)") + "$")
}

/** A reply with a status other than 200. */
class Reply(val code: Int, val body: Any?)

class StubBackend private constructor() {
    internal val lock = Any()
    internal val gson = Gson()
    internal val random = SecureRandom()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "stub-backend-timer").apply { isDaemon = true }
    }
    private lateinit var server: MockWebServer

    internal val accounts = mutableMapOf<String, Account>()
    internal val sessions = mutableMapOf<String, Session>()
    internal val otps = mutableMapOf<String, Otp>()
    internal val trips = linkedMapOf<Int, Trip>()
    internal val payments = mutableMapOf<Int, Payment>()
    internal val withdrawals = linkedMapOf<Int, Withdrawal>()
    /** Live driver channels by mobile; a driver profile is not needed to open one. */
    internal val channels = mutableMapOf<String, WebSocket>()
    private var nextId = 0
    internal fun newId() = ++nextId

    val office = Office(this)
    val baseUrl: String get() = "http://127.0.0.1:${server.port}/"

    // Settings tests may change.
    /** How long a requested trip waits for a driver before it ends as `no_driver`. */
    @Volatile var searchWindowMs = 60_000L
    /** How long an offer stays with one driver. */
    @Volatile var offerTimeoutMs = 15_000L
    /** How soon the same mobile may ask for a new OTP (429 before that). */
    @Volatile var otpResendMs = 60_000L
    /** True: top-ups settle on verify; false: only after the gateway page was opened. */
    @Volatile var topupTestMode = true
    /** Whether new trips ask the driver for the passenger's pickup code. */
    @Volatile var pickupCodeRequired = true
    /** True: a driver with no active trip gets an empty 204 from the active-trip read, not `active: false`. */
    @Volatile var emptyWhenNoTrip = false
    /** A status the next request to a path (e.g. "api/driver/trips/active/") gets instead of its answer. */
    val outages = ConcurrentHashMap<String, Int>()
    /** How long answers on a path wait before they are sent, for a reply that comes late. */
    val lateReplies = ConcurrentHashMap<String, Long>()

    private val routes: List<Route> =
        authRoutes() + driverRoutes() + tripRoutes() + walletRoutes() + geoRoutes() + socketRoutes()

    fun shutdown() {
        scheduler.shutdownNow()
        server.shutdown()
    }

    // Helpers for tests.
    fun lastOtp(mobile: String): String? = synchronized(lock) { otps[asciiDigits(mobile)]?.code }
    fun fcmTokens(): Map<String, String> = synchronized(lock) {
        sessions.values.mapNotNull { s -> s.fcmToken?.let { s.mobile to it } }.toMap()
    }
    fun tripStatus(tripId: Int): String? = synchronized(lock) { trips[tripId]?.status }
    fun pickupCode(tripId: Int): String? = synchronized(lock) { trips[tripId]?.pickupCode }
    fun isOnline(mobile: String): Boolean = synchronized(lock) { accounts[mobile]?.driver?.online == true }
    /** The trip currently offered to [mobile], if any. */
    fun offerFor(mobile: String): Int? = synchronized(lock) { accounts[mobile]?.driver?.offerTrip }

    /**
     * For tests that play a driver without a socket: handles [frame] (the driver channel's JSON)
     * for [mobile] and returns the reply as JSON, or null when the protocol has none.
     */
    fun driverSays(mobile: String, frame: String): String? = synchronized(lock) {
        driverFrame(mobile, parseFrame(frame) ?: return null)?.let { gson.toJson(it) }
    }

    /** Logs [mobile] in with [role] directly and returns the token, skipping the OTP round. */
    fun login(mobile: String, role: String = "passenger"): String = synchronized(lock) {
        issueToken(mobile, role)
    }

    /** An approved driver with a car, for tests that start past registration; returns its token. */
    fun seedDriver(mobile: String, name: String = "راننده آزمایشی"): String = synchronized(lock) {
        val d = account(mobile).driver ?: Driver(newId(), mobile).also { account(mobile).driver = it }
        d.fullName = name
        d.nationalId = "0013542419"
        d.licenseNumber = "9876543210"
        d.carModel = "پژو ۲۰۶"
        d.carColor = "سفید"
        d.plate = "12 ب 345 - ایران 67"
        d.status = "approved"
        issueToken(mobile, "driver")
    }

    internal fun account(mobile: String) = accounts.getOrPut(mobile) { Account(mobile) }

    internal fun issueToken(mobile: String, role: String): String {
        val token = ByteArray(20).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = Session(token, mobile, role)
        account(mobile)
        return token
    }

    /** Runs [block] under the state lock after [ms]. */
    internal fun later(ms: Long, block: () -> Unit) {
        if (scheduler.isShutdown) return
        scheduler.schedule({ synchronized(lock) { block() } }, ms, TimeUnit.MILLISECONDS)
    }

    internal fun send(ws: WebSocket?, vararg fields: Pair<String, Any?>) {
        ws?.send(gson.toJson(linkedMapOf(*fields)))
    }

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(if (body == null) "{}" else gson.toJson(body))

    private fun dispatch(req: RecordedRequest): MockResponse {
        val path = req.requestUrl?.encodedPath.orEmpty().removePrefix("/")
        outages.remove(path)?.let { return json(it, mapOf("error" to "سرویس موقتاً در دسترس نیست")) }
        return dispatchRoute(req, path).apply { lateReplies[path]?.let { setHeadersDelay(it, TimeUnit.MILLISECONDS) } }
    }

    private fun dispatchRoute(req: RecordedRequest, path: String): MockResponse {
        val matches = routes.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
        if (matches.isEmpty()) return json(404, mapOf("error" to "مسیر پیدا نشد"))
        val (route, args) = matches.firstOrNull { it.first.method == req.method }
            ?: return json(405, mapOf("error" to "این روش برای این مسیر پشتیبانی نمی‌شود"))
        return try {
            synchronized(lock) {
                val token = req.getHeader("Authorization").orEmpty().removePrefix("Token").trim()
                val session = sessions[token]
                if (!route.open && session == null) throw Refuse(401, "نشست نامعتبر است؛ دوباره وارد شوید")
                when (val out = route.handle(Call(req, session, args))) {
                    is MockResponse -> out
                    is Reply -> json(out.code, out.body)
                    else -> json(200, out)
                }
            }
        } catch (e: Refuse) {
            json(e.code, linkedMapOf<String, Any?>("error" to e.message) + e.extra)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            json(500, mapOf("error" to "خطای داخلی سرور"))
        }
    }

    private fun authRoutes() = listOf(
        Route("POST", "api/auth/request-otp/", open = true) { c ->
            val mobile = asciiDigits(c.s("mobile").orEmpty()).trim()
            if (!Regex("09\\d{9}").matches(mobile)) throw Refuse(400, "شماره موبایل معتبر نیست")
            val now = System.currentTimeMillis()
            val last = otps[mobile]
            if (last != null && now - last.sentAt < otpResendMs) {
                throw Refuse(429, "کد به‌تازگی ارسال شده است؛ کمی بعد دوباره تلاش کنید")
            }
            val code = (100_000 + random.nextInt(900_000)).toString()
            otps[mobile] = Otp(code, now)
            mapOf("message" to "کد تأیید ارسال شد", "expires_in_seconds" to OTP_LIFE_S, "debug_code" to code)
        },
        Route("POST", "api/auth/verify-otp/", open = true) { c ->
            val mobile = asciiDigits(c.s("mobile").orEmpty()).trim()
            val code = asciiDigits(c.s("code").orEmpty()).trim()
            val role = c.s("role").orEmpty()
            val otp = otps[mobile]
            if (otp == null || System.currentTimeMillis() - otp.sentAt > OTP_LIFE_S * 1000L) {
                throw Refuse(400, "کد منقضی شده است؛ دوباره درخواست کنید")
            }
            if (otp.code != code) {
                // Five wrong tries burn the code, so it cannot be guessed.
                if (++otp.tries >= 5) otps.remove(mobile)
                throw Refuse(400, "کد واردشده نادرست است")
            }
            if (role != "driver" && role != "passenger") throw Refuse(400, "نقش کاربر نامعتبر است")
            otps.remove(mobile)
            val isNew = mobile !in accounts
            mapOf("token" to issueToken(mobile, role), "is_new_user" to isNew, "role" to role, "mobile" to mobile)
        },
        Route("POST", "api/auth/logout/") { c -> sessions.remove(c.me.token); null },
        Route("GET", "api/profile/") { c ->
            val a = account(c.me.mobile)
            mapOf("name" to (a.name ?: a.driver?.fullName?.takeIf { it.isNotBlank() }), "mobile" to a.mobile)
        },
        Route("POST", "api/profile/name/") { c ->
            val name = c.anyString("name", "full_name")?.trim().orEmpty()
            if (name.length !in 2..50) throw Refuse(400, "نام باید بین ۲ تا ۵۰ حرف باشد")
            account(c.me.mobile).name = name
            null
        },
        Route("POST", "api/fcm/token/") { c ->
            val fcm = c.anyString("token", "fcm_token", "registration_id")?.trim().orEmpty()
            if (fcm.isEmpty()) throw Refuse(400, "توکن اعلان خالی است")
            c.me.fcmToken = fcm
            null
        },
    )

    companion object {
        const val OTP_LIFE_S = 120
        /** System property that keeps one port per JVM, so ApiClient's lazy Retrofit stays valid. */
        const val PORT_PROPERTY = "pelnenex.stubPort"

        /** Starts a backend on 127.0.0.1, on the port earlier backends of this JVM used if free. */
        fun start(): StubBackend {
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            val backend = StubBackend()
            val wanted = System.getProperty(PORT_PROPERTY)?.toIntOrNull() ?: 0
            backend.server = backend.bind(wanted) ?: backend.bind(0)
                ?: throw IOException("no free loopback port")
            System.setProperty(PORT_PROPERTY, backend.server.port.toString())
            return backend
        }

        /** For runs: starts a backend and prints its base URL until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start()
            println(backend.baseUrl)
            Thread.currentThread().join()
        }
    }

    private fun bind(port: Int): MockWebServer? = try {
        MockWebServer().apply {
            val engine = this
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = this@StubBackend.dispatch(request).also {
                    // MockWebServer keeps every request (uploads too); we never read them back.
                    while (engine.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                }
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
    } catch (e: IOException) {
        null
    }
}
