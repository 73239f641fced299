// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// the in-memory records it keeps, and small text/time helpers (Persian digits, ISO and Jalali dates).
package ir.pelnenex.taxi.stubs

import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import okhttp3.WebSocket

/** A refusal the dispatcher turns into `{"error": message, ...extra}` with [code]. */
class Refuse(val code: Int, override val message: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message)

class Session(val token: String, val mobile: String, val role: String, var fcmToken: String? = null)

class Otp(val code: String, val sentAt: Long, var tries: Int = 0)

class Txn(
    val id: Int, val amount: Long, val kind: String, val display: String, val tripCode: String?,
    val balanceAfter: Long, val description: String?, val at: Long,
)

class Wallet {
    var balance = 0L
    var updatedAt = System.currentTimeMillis()
    val txns = mutableListOf<Txn>()
}

/** One person by mobile; the same person may ride as passenger and drive. */
class Account(val mobile: String) {
    var name: String? = null
    val wallet = Wallet()
    val passengerWallet = Wallet()
    var sheba: String? = null
    var shebaOwner: String? = null
    var driver: Driver? = null
}

class Driver(val id: Int, val mobile: String) {
    var fullName = ""
    var nationalId = ""
    var birthDate = ""
    var city: String? = null
    var licenseNumber = ""
    var carModel = ""
    var carColor = ""
    var plate = ""
    var status = "pending"
    var blockReason: String? = null
    var rejectionReason: String? = null
    var docs: List<String> = emptyList()
    /** A vehicle change waits here until the office approves it. */
    var pendingVehicle: List<String>? = null

    // Live state, fed by the driver channel.
    var online = false
    var unavailable = false
    var lat = 0.0
    var lng = 0.0
    var heading: Double? = null
    var accuracy: Double? = null
    var fixAt = 0L
    var offerTrip: Int? = null
}

class ChatLine(val id: Int, val role: String, val text: String, val at: Long)

class Trip(
    val id: Int, val passenger: String, val oLat: Double, val oLng: Double, val dLat: Double, val dLng: Double,
    val oAddr: String, val dAddr: String, var payment: String, val km: Double, val fare: Long,
    val pickupCode: String, val pickupRequired: Boolean, val cargo: JsonObject?,
) {
    val code get() = "T${1000 + id}"
    var status = "searching"
    var driver: String? = null
    var actor: String? = null
    val requestedAt = System.currentTimeMillis()
    var startedAt = 0L
    var endedAt = 0L
    var commission = 0L
    var ratingByPassenger: Int? = null
    var ratingByDriver: Int? = null
    val offered = mutableSetOf<String>()
    val chat = mutableListOf<ChatLine>()
    /** Open trip sockets with the side ("passenger" or "driver") each speaks for. */
    val sockets = mutableListOf<Pair<WebSocket, String>>()
}

class Payment(val id: Int, val mobile: String, val passenger: Boolean, val amount: Long) {
    var paid = false
    var settled = false
}

class Withdrawal(
    val id: Int, val mobile: String, val amount: Long, val sheba: String, val owner: String, val bank: String,
    val at: Long,
) {
    var status = "pending"
    var note: String? = null
    var refId: String? = null
    var decidedAt: Long? = null
}

val ACTIVE_STAGES = setOf("accepted", "arrived", "started")

fun isTerminal(status: String) =
    status == "completed" || status == "no_driver" || status.startsWith("cancelled")

fun statusDisplay(status: String) = when (status) {
    "searching" -> "در جستجوی راننده"
    "accepted" -> "راننده در راه مبدأ"
    "arrived" -> "راننده رسید"
    "started" -> "در حال سفر"
    "completed" -> "پایان سفر"
    "no_driver" -> "راننده‌ای پیدا نشد"
    "cancelled_by_passenger" -> "لغو توسط مسافر"
    "cancelled_by_driver" -> "لغو توسط راننده"
    else -> "لغو شده"
}

/** Persian and Arabic-Indic digits to ASCII, so «۰۹۱۲…» and "0912…" are one mobile. */
fun asciiDigits(text: String) = buildString {
    for (c in text) append(
        when (c) {
            in '۰'..'۹' -> '0' + (c - '۰')
            in '٠'..'٩' -> '0' + (c - '٠')
            else -> c
        },
    )
}

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()

/** Tehran wall time as a Jalali "yyyy/MM/dd HH:mm" text, as the app's `*_jalali` fields show. */
fun jalali(ms: Long): String {
    val t = Instant.ofEpochMilli(ms).atZone(ZoneId.of("Asia/Tehran"))
    val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy = t.year
    val gy2 = if (t.monthValue > 2) gy + 1 else gy
    var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
        t.dayOfMonth + gdm[t.monthValue - 1]
    var jy = -1595 + 33 * (days / 12053)
    days %= 12053
    jy += 4 * (days / 1461)
    days %= 1461
    if (days > 365) {
        jy += (days - 1) / 365
        days = (days - 1) % 365
    }
    val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
    val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
    return "%04d/%02d/%02d %02d:%02d".format(jy, jm, jd, t.hour, t.minute)
}
