// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// driver profile, registration and vehicle change (multipart), the driver's trip views, earnings,
// and the office's actions on drivers, wallets, trips and withdrawals.
package ir.pelnenex.taxi.stubs

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse

/** Multipart text fields, and the names of file parts that carried bytes. */
internal class Parts(val text: Map<String, String>, val files: List<String>) {
    fun need(name: String, error: String) = text[name]?.trim()?.takeIf { it.isNotEmpty() } ?: throw Refuse(400, error)
}

internal fun Call.multipart(): Parts {
    val boundary = req.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: throw Refuse(400, "درخواست باید چندبخشی باشد")
    val text = mutableMapOf<String, String>()
    val files = mutableListOf<String>()
    MultipartReader(req.body.clone(), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            if ("filename=" in disposition) {
                if (part.body.readByteString().size > 0) files += name
            } else {
                text[name] = part.body.readUtf8()
            }
        }
    }
    return Parts(text, files)
}

/** Iranian national id: 10 digits whose last one is the mod-11 check digit. */
internal fun validNationalId(id: String): Boolean {
    if (!Regex("\\d{10}").matches(id) || id.toSet().size == 1) return false
    val sum = (0..8).sumOf { (id[it] - '0') * (10 - it) } % 11
    val check = id[9] - '0'
    return if (sum < 2) check == sum else check == 11 - sum
}

internal fun StubBackend.driverOf(c: Call): Driver =
    accounts[c.me.mobile]?.driver ?: throw Refuse(404, "پرونده‌ی راننده ثبت نشده است")

internal fun StubBackend.canGoOnline(d: Driver) =
    d.status == "approved" && account(d.mobile).wallet.balance > -DEBT_LIMIT

internal fun StubBackend.driverStatusJson(d: Driver) = mapOf(
    "id" to d.id, "full_name" to d.fullName, "car_model" to d.carModel, "car_color" to d.carColor,
    "plate_number" to d.plate, "status" to d.status,
    "rating" to driverRating(d.mobile),
    "total_trips" to trips.values.count { it.driver == d.mobile && it.status == "completed" },
    "city" to d.city, "national_id" to d.nationalId, "license_number" to d.licenseNumber,
    "can_go_online" to canGoOnline(d), "wallet_balance" to account(d.mobile).wallet.balance,
    "mobile" to d.mobile, "block_reason" to d.blockReason, "rejection_reason" to d.rejectionReason,
)

internal fun StubBackend.driverRoutes() = listOf(
    Route("GET", "api/driver/status/") { c -> driverStatusJson(driverOf(c)) },
    Route("POST", "api/driver/register/") { c ->
        val p = c.multipart()
        val existing = accounts[c.me.mobile]?.driver
        if (existing != null && existing.status != "rejected") throw Refuse(409, "پرونده‌ی شما قبلاً ثبت شده است")
        val nationalId = asciiDigits(p.need("national_id", "کد ملی را وارد کنید"))
        if (!validNationalId(nationalId)) throw Refuse(400, "کد ملی معتبر نیست")
        if (accounts.values.any { it.driver?.nationalId == nationalId && it.mobile != c.me.mobile }) {
            throw Refuse(409, "این کد ملی قبلاً ثبت شده است")
        }
        val name = p.need("full_name", "نام و نام خانوادگی را وارد کنید")
        if (name.length < 3) throw Refuse(400, "نام و نام خانوادگی را کامل وارد کنید")
        val car = "مشخصات خودرو را کامل وارد کنید"
        val fields = listOf(
            p.need("birth_date", "تاریخ تولد را وارد کنید"), p.need("license_number", "شماره‌ی گواهینامه را وارد کنید"),
            p.need("car_model", car), p.need("car_color", car), p.need("plate_number", car),
        )
        if (p.text["terms_accepted"]?.trim() != "true") throw Refuse(400, "پذیرش قوانین الزامی است")
        if (p.files.size < 6) throw Refuse(400, "همه‌ی شش تصویر مدارک را بارگذاری کنید")
        val d = existing ?: Driver(newId(), c.me.mobile).also { account(c.me.mobile).driver = it }
        d.fullName = name
        d.nationalId = nationalId
        d.birthDate = fields[0]
        d.licenseNumber = fields[1]
        d.carModel = fields[2]
        d.carColor = fields[3]
        d.plate = fields[4]
        d.city = p.text["city"]?.trim()?.takeIf { it.isNotEmpty() }
        d.docs = p.files
        d.status = "pending"
        d.rejectionReason = null
        Reply(201, mapOf("message" to "مدارک ثبت شد و در انتظار بررسی است"))
    },
    Route("POST", "api/driver/change-vehicle/") { c ->
        val d = driverOf(c)
        val p = c.multipart()
        val car = "مشخصات خودرو را کامل وارد کنید"
        val vehicle = listOf(p.need("car_model", car), p.need("car_color", car), p.need("plate_number", car))
        if (p.files.size < 3) throw Refuse(400, "تصویر کارت خودرو (دو رو) و بیمه‌نامه لازم است")
        d.pendingVehicle = vehicle
        d.docs = d.docs + p.files
        mapOf("message" to "خودروی جدید ثبت شد و در انتظار بررسی است")
    },
    Route("GET", "api/driver/trips/active/") { c ->
        val t = trips.values.firstOrNull { it.driver == c.me.mobile && it.status in ACTIVE_STAGES }
        if (t == null) (if (emptyWhenNoTrip) MockResponse().setResponseCode(204) else mapOf("active" to false)) else mapOf(
            "active" to true, "trip_id" to t.id, "status" to t.status, "fare" to t.fare, "distance_km" to t.km,
            "origin_lat" to t.oLat, "origin_lng" to t.oLng, "dest_lat" to t.dLat, "dest_lng" to t.dLng,
            "origin_address" to t.oAddr, "dest_address" to t.dAddr, "passenger_name" to passengerName(t),
            "payment_method" to t.payment, "cargo" to t.cargo, "pickup_code_required" to t.pickupRequired,
            "source" to "app",
        )
    },
    Route("GET", "api/driver/trips/{n}/acceptance/") { c ->
        val t = trips[c.n] ?: throw Refuse(404, "سفر پیدا نشد")
        val state = when {
            t.driver == c.me.mobile -> "accepted"
            t.driver != null -> "taken"
            t.status == "searching" && accounts[c.me.mobile]?.driver?.offerTrip == t.id -> "pending"
            else -> "expired"
        }
        mapOf("trip_id" to t.id, "state" to state, "status" to t.status)
    },
    Route("GET", "api/driver/earnings/") { c ->
        val d = driverOf(c)
        val now = System.currentTimeMillis()
        val done = trips.values.filter { it.driver == d.mobile && it.status == "completed" }
        fun period(since: Long) = done.filter { it.endedAt >= since }.let { list ->
            val gross = list.sumOf { it.fare }
            val commission = list.sumOf { it.commission }
            mapOf("trips" to list.size, "gross" to gross, "commission" to commission, "net" to gross - commission)
        }
        val todayStart = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Tehran"))
            .atStartOfDay(java.time.ZoneId.of("Asia/Tehran")).toInstant().toEpochMilli()
        val balance = account(d.mobile).wallet.balance
        mapOf(
            "today" to period(todayStart), "week" to period(now - 7 * 86_400_000L), "total" to period(0),
            "wallet_balance" to balance, "debt_limit" to DEBT_LIMIT, "current_debt" to maxOf(0L, -balance),
        )
    },
)

/** The office's part: what staff do on their own panel, outside the app. */
class Office internal constructor(private val b: StubBackend) {
    private fun driver(mobile: String) =
        b.accounts[mobile]?.driver ?: throw IllegalArgumentException("no driver profile for $mobile")

    fun approve(mobile: String): Unit = synchronized(b.lock) {
        val d = driver(mobile)
        d.pendingVehicle?.let { (model, color, plate) ->
            d.carModel = model
            d.carColor = color
            d.plate = plate
        }
        d.pendingVehicle = null
        d.status = "approved"
        d.rejectionReason = null
        d.blockReason = null
    }

    fun reject(mobile: String, reason: String): Unit = synchronized(b.lock) {
        val d = driver(mobile)
        d.status = "rejected"
        d.rejectionReason = reason
        b.forceOffline(d, "not_approved", "پرونده‌ی شما رد شد: $reason")
    }

    fun suspend(mobile: String, reason: String): Unit = synchronized(b.lock) {
        val d = driver(mobile)
        d.status = "suspended"
        d.blockReason = reason
        b.forceOffline(d, "not_approved", "حساب شما مسدود شد: $reason")
    }

    /** A manual wallet entry (positive credits, negative debits), e.g. to put a driver in debt. */
    fun adjustWallet(mobile: String, amount: Long, passenger: Boolean = false): Unit = synchronized(b.lock) {
        val a = b.account(mobile)
        b.post(if (passenger) a.passengerWallet else a.wallet, amount, "adjust", null, "اصلاح توسط دفتر")
    }

    fun cancelTrip(tripId: Int): Unit = synchronized(b.lock) {
        val t = b.trips[tripId] ?: throw IllegalArgumentException("no trip $tripId")
        if (!isTerminal(t.status)) b.setStatus(t, "cancelled_by_office", "office")
    }

    /** Settles a pending withdrawal: paid, or refused with the money returned. */
    fun decideWithdrawal(id: Int, paid: Boolean, note: String = ""): Unit = synchronized(b.lock) {
        val w = b.withdrawals[id]?.takeIf { it.status == "pending" } ?: throw IllegalArgumentException("no pending $id")
        w.status = if (paid) "paid" else "rejected"
        w.note = note.ifBlank { null }
        w.refId = if (paid) "REF${100_000 + id}" else null
        w.decidedAt = System.currentTimeMillis()
        if (!paid) b.post(b.account(w.mobile).wallet, w.amount, "withdraw_refund", null, "برگشت تسویه‌ی ردشده")
    }
}
