// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// trips and their life (request, offers to drivers, accept, stages with the pickup code, cancel,
// completion with fare settlement, rating), trip JSON and the trip endpoints.
package ir.pelnenex.taxi.stubs

import java.util.Locale

internal fun StubBackend.passengerName(t: Trip) = accounts[t.passenger]?.name ?: "مسافر"

internal fun StubBackend.driverRating(mobile: String): Double =
    trips.values.mapNotNull { t -> t.ratingByPassenger?.takeIf { t.driver == mobile } }
        .takeIf { it.isNotEmpty() }?.average() ?: 5.0

/** Which side of [t] the session speaks for, or null when it is neither passenger nor driver. */
internal fun sideOf(t: Trip, s: Session): String? = when {
    s.role == "driver" && t.driver == s.mobile -> "driver"
    t.passenger == s.mobile -> "passenger"
    t.driver == s.mobile -> "driver"
    else -> null
}

internal fun StubBackend.tripFor(c: Call): Pair<Trip, String> {
    val t = trips[c.n]
    val side = t?.let { sideOf(it, c.me) } ?: throw Refuse(404, "سفر پیدا نشد")
    return t to side
}

internal fun StubBackend.activeTripOf(mobile: String) =
    trips.values.firstOrNull { it.driver == mobile && it.status in ACTIVE_STAGES }

/** The driver's last fix while it is fresh (30 s), as TripResponse and the trip socket carry it. */
internal fun StubBackend.driverLocation(t: Trip): Map<String, Any?>? {
    val d = t.driver?.let { accounts[it]?.driver } ?: return null
    val age = (System.currentTimeMillis() - d.fixAt) / 1000.0
    if (t.status !in ACTIVE_STAGES || d.fixAt == 0L || age > 30) return null
    return linkedMapOf(
        "lat" to d.lat, "lng" to d.lng, "heading" to d.heading, "source" to "gps", "age_seconds" to age,
        "accuracy" to d.accuracy?.takeIf { it > 0 && it <= 100 },
    )
}

internal fun StubBackend.tripJson(t: Trip, side: String): Map<String, Any?> {
    val d = t.driver?.let { accounts[it]?.driver }
    val minutes = if (t.status == "completed") maxOf(1L, (t.endedAt - t.startedAt) / 60_000) else etaMinutes(t.km)
    return linkedMapOf(
        "id" to t.id, "trip_code" to t.code,
        // Only the passenger sees the code: the driver must be told it at pickup.
        "pickup_code" to t.pickupCode.takeIf { side == "passenger" },
        "origin_address" to t.oAddr, "dest_address" to t.dAddr, "status" to t.status,
        "status_display" to statusDisplay(t.status),
        "driver" to d?.let {
            mapOf(
                "id" to it.id, "full_name" to it.fullName, "car_model" to it.carModel, "plate_number" to it.plate,
                "rating" to driverRating(it.mobile), "car_color" to it.carColor,
            )
        },
        "fare" to t.fare, "commission" to t.commission.takeIf { t.status == "completed" },
        "payment_method" to t.payment,
        "payment_method_locked" to (t.status !in setOf("searching", "accepted", "arrived")),
        "distance_km" to "%.1f".format(Locale.US, t.km),
        "origin_lat" to t.oLat, "origin_lng" to t.oLng, "dest_lat" to t.dLat, "dest_lng" to t.dLng,
        "rating_by_passenger" to t.ratingByPassenger, "rating_by_driver" to t.ratingByDriver, "cargo" to t.cargo,
        "duration_min" to minutes.toString(), "cancellation_actor" to t.actor, "driver_location" to driverLocation(t),
    )
}

internal fun historyJson(t: Trip) = linkedMapOf(
    "id" to t.id, "trip_code" to t.code, "origin_address" to t.oAddr, "dest_address" to t.dAddr,
    "status" to t.status, "status_display" to statusDisplay(t.status), "fare" to t.fare,
    "distance_km" to "%.1f".format(Locale.US, t.km), "payment_method" to t.payment,
    "requested_at" to iso(t.requestedAt), "requested_at_jalali" to jalali(t.requestedAt),
    "completed_at" to t.endedAt.takeIf { it > 0 }?.let(::iso),
    "completed_at_jalali" to t.endedAt.takeIf { it > 0 }?.let(::jalali),
)

private fun StubBackend.createTrip(c: Call, cargoApp: Boolean): Any {
    val oLat = c.dd("origin_lat")
    val oLng = c.dd("origin_lng")
    val dLat = c.dd("dest_lat")
    val dLng = c.dd("dest_lng")
    if (!inIran(oLat, oLng) || !inIran(dLat, dLng)) throw Refuse(400, "مبدأ یا مقصد خارج از محدوده‌ی سرویس است")
    val km = Math.round(haversineKm(oLat, oLng, dLat, dLng) * 10) / 10.0
    if (km < 0.2) throw Refuse(400, "مبدأ و مقصد بیش از حد به هم نزدیک‌اند")
    val payment = c.s("payment_method") ?: "cash"
    if (payment != "cash" && payment != "wallet") throw Refuse(400, "روش پرداخت نامعتبر است")
    val cargo = c.body.get("cargo")?.takeIf { it.isJsonObject }?.asJsonObject
    if (cargoApp && cargo == null) throw Refuse(400, "مشخصات بار لازم است")
    val me = c.me.mobile
    if (trips.values.any { it.passenger == me && !isTerminal(it.status) }) throw Refuse(409, "شما یک سفر فعال دارید")
    val fare = fareFor(km, cargo)
    if (payment == "wallet" && account(me).passengerWallet.balance < fare) {
        throw Refuse(400, "موجودی کیف پول برای این سفر کافی نیست")
    }
    val t = Trip(
        newId(), me, oLat, oLng, dLat, dLng,
        c.s("origin_address")?.takeIf { it.isNotBlank() } ?: placeLabel(oLat, oLng),
        c.s("dest_address")?.takeIf { it.isNotBlank() } ?: placeLabel(dLat, dLng),
        payment, km, fare, (1000 + random.nextInt(9000)).toString(), pickupCodeRequired, cargo,
    )
    trips[t.id] = t
    dispatch()
    later(searchWindowMs) { if (t.status == "searching") setStatus(t, "no_driver", null) }
    return Reply(201, tripJson(t, "passenger"))
}

/** Ready: online, approved, located and not flagged unavailable; the only drivers offered trips. */
internal fun StubBackend.ready(d: Driver) = d.online && d.status == "approved" && !d.unavailable && d.fixAt > 0

/** Offers each waiting trip to every ready, free driver that has not seen it yet. */
internal fun StubBackend.dispatch() {
    for (t in trips.values.filter { it.status == "searching" }) {
        for (d in accounts.values.mapNotNull { it.driver }) {
            if (!ready(d) || d.offerTrip != null || d.mobile == t.passenger || d.mobile in t.offered) continue
            if (activeTripOf(d.mobile) != null) continue
            d.offerTrip = t.id
            t.offered += d.mobile
            send(
                channels[d.mobile], "type" to "offer", "trip_id" to t.id, "fare" to t.fare, "origin_lat" to t.oLat,
                "origin_lng" to t.oLng, "dest_lat" to t.dLat, "dest_lng" to t.dLng, "distance_km" to t.km,
                "origin_address" to t.oAddr, "dest_address" to t.dAddr, "passenger_name" to passengerName(t),
                "payment_method" to t.payment, "timeout_s" to offerTimeoutMs / 1000, "cargo" to t.cargo,
                "pickup_code_required" to t.pickupRequired,
            )
            later(offerTimeoutMs) {
                if (d.offerTrip == t.id) {
                    d.offerTrip = null
                    send(channels[d.mobile], "type" to "offer_gone", "trip_id" to t.id)
                    dispatch()
                }
            }
        }
    }
}

/** Takes [t]'s offer back from every driver still holding it. */
private fun StubBackend.withdrawOffers(t: Trip) {
    for (d in accounts.values.mapNotNull { it.driver }.filter { it.offerTrip == t.id }) {
        d.offerTrip = null
        send(channels[d.mobile], "type" to "offer_gone", "trip_id" to t.id)
    }
}

/** Moves [t] to [status], telling the trip's sockets and, unless it asked, the driver's channel. */
internal fun StubBackend.setStatus(t: Trip, status: String, actor: String?) {
    t.status = status
    val now = System.currentTimeMillis()
    if (status == "started") t.startedAt = now
    if (status.startsWith("cancelled")) t.actor = actor
    if (isTerminal(status)) {
        t.endedAt = now
        withdrawOffers(t)
    }
    for ((ws, _) in t.sockets.toList()) send(ws, "type" to "trip_status", "trip_id" to t.id, "status" to status)
    if (actor != "driver") {
        send(t.driver?.let { channels[it] }, "type" to "trip_status", "trip_id" to t.id, "status" to status)
    }
    if (isTerminal(status) || status == "accepted") dispatch()
}

/** A driver's accept; the reply has DriverAcceptanceResponse's fields. */
internal fun StubBackend.accept(d: Driver, tripId: Int): Map<String, Any?> {
    val t = trips[tripId]
    val state = when {
        t == null -> "expired"
        t.driver == d.mobile -> "accepted"
        t.driver != null -> "taken"
        t.status != "searching" || d.offerTrip != t.id || d.status != "approved" -> "expired"
        else -> {
            t.driver = d.mobile
            d.offerTrip = null
            withdrawOffers(t)
            setStatus(t, "accepted", "driver")
            "accepted"
        }
    }
    return linkedMapOf("type" to "accept", "trip_id" to tripId, "state" to state, "status" to t?.status)
}

/** A driver's stage step; returns an error text or null when done. */
internal fun StubBackend.stage(d: Driver, tripId: Int, status: String, code: String?): String? {
    val t = trips[tripId]?.takeIf { it.driver == d.mobile } ?: return "این سفر به شما تعلق ندارد"
    if (t.status == status) return null
    val from = mapOf("arrived" to "accepted", "started" to "arrived", "completed" to "started")[status]
        ?: return "مرحله‌ی «$status» شناخته نشد"
    if (t.status != from) return "این مرحله با وضعیت فعلی سفر («${statusDisplay(t.status)}») جور نیست"
    if (status == "started" && t.pickupRequired && asciiDigits(code.orEmpty()).trim() != t.pickupCode) {
        return "کد سوار شدن مسافر نادرست است"
    }
    if (status == "completed") settle(t)
    setStatus(t, status, "driver")
    return null
}

/** Cash trips: commission is taken from the driver's wallet. Wallet trips: passenger pays, driver gets net. */
private fun StubBackend.settle(t: Trip) {
    val driverWallet = account(t.driver!!).wallet
    val passengerWallet = account(t.passenger).passengerWallet
    t.commission = (t.fare * COMMISSION_PERCENT / 100 + 50) / 100 * 100
    if (t.payment == "wallet" && passengerWallet.balance < t.fare) t.payment = "cash"
    if (t.payment == "wallet") {
        post(passengerWallet, -t.fare, "fare", t.code, "کرایه‌ی سفر ${t.code}")
        post(driverWallet, t.fare - t.commission, "trip_income", t.code, "درآمد سفر ${t.code}")
    } else {
        post(driverWallet, -t.commission, "commission", t.code, "کمیسیون سفر نقدی ${t.code}")
    }
}

internal fun StubBackend.cancel(t: Trip, side: String) {
    val allowed = if (side == "driver") setOf("accepted", "arrived") else setOf("searching", "accepted", "arrived")
    if (isTerminal(t.status)) throw Refuse(409, "این سفر قبلاً پایان یافته است")
    if (t.status !in allowed) throw Refuse(400, "در این مرحله لغو سفر ممکن نیست")
    setStatus(t, "cancelled_by_$side", side)
}

internal fun rate(t: Trip, side: String, stars: Int?, comment: String?) {
    if (t.status != "completed") throw Refuse(400, "فقط سفر پایان‌یافته امتیاز می‌گیرد")
    if (stars == null || stars !in 1..5) throw Refuse(400, "امتیاز باید بین ۱ تا ۵ باشد")
    if ((comment?.length ?: 0) > 300) throw Refuse(400, "توضیح حداکثر ۳۰۰ حرف است")
    if (side == "driver") t.ratingByDriver = stars else t.ratingByPassenger = stars
}

/** Stores a chat line and relays it to every socket of the trip, the sender's own included. */
internal fun StubBackend.chat(t: Trip, side: String, raw: String) {
    val text = raw.trim()
    if (text.isEmpty() || text.length > 500 || t.status !in ACTIVE_STAGES) return
    val line = ChatLine(newId(), side, text, System.currentTimeMillis())
    t.chat += line
    for ((ws, _) in t.sockets.toList()) {
        send(
            ws, "type" to "chat_message", "trip_id" to t.id, "id" to line.id, "sender_role" to side,
            "text" to text, "created_at" to iso(line.at),
        )
    }
}

internal fun StubBackend.tripRoutes() = listOf(
    Route("POST", "api/trips/request/") { c -> createTrip(c, false) },
    Route("POST", "api/cargo/orders/request/") { c -> createTrip(c, true) },
    Route("GET", "api/trips/active/") { c ->
        val t = trips.values.lastOrNull { it.passenger == c.me.mobile && !isTerminal(it.status) }
        mapOf("active" to (t != null), "trip" to t?.let { tripJson(it, "passenger") })
    },
    Route("GET", "api/trips/history/") { c ->
        val mine = trips.values.filter { if (c.me.role == "driver") it.driver == c.me.mobile else it.passenger == c.me.mobile }
        mine.reversed().map(::historyJson)
    },
    Route("GET", "api/passenger/trips/history/") { c ->
        trips.values.filter { it.passenger == c.me.mobile }.reversed().map(::historyJson)
    },
    Route("GET", "api/trips/{n}/") { c -> tripFor(c).let { (t, side) -> tripJson(t, side) } },
    Route("POST", "api/trips/{n}/cancel/") { c -> tripFor(c).let { (t, side) -> cancel(t, side) }; null },
    Route("POST", "api/trips/{n}/rate/") { c ->
        val (t, side) = tripFor(c)
        rate(t, side, c.l("stars")?.toInt(), c.s("comment"))
        tripJson(t, side)
    },
    Route("POST", "api/trips/{n}/payment-method/") { c ->
        val (t, side) = tripFor(c)
        val method = c.s("payment_method")
        if (side != "passenger") throw Refuse(403, "فقط مسافر روش پرداخت را تعیین می‌کند")
        if (method != "cash" && method != "wallet") throw Refuse(400, "روش پرداخت نامعتبر است")
        val locked = t.status !in setOf("searching", "accepted", "arrived")
        if (locked && !(t.payment == "wallet" && method == "cash")) {
            throw Refuse(409, "روش پرداخت این سفر دیگر قابل تغییر نیست")
        }
        if (method == "wallet" && account(t.passenger).passengerWallet.balance < t.fare) {
            throw Refuse(400, "موجودی کیف پول برای این سفر کافی نیست")
        }
        t.payment = method
        null
    },
    Route("GET", "api/trips/{n}/messages/") { c ->
        tripFor(c).first.chat.map {
            mapOf("id" to it.id, "sender_role" to it.role, "text" to it.text, "created_at" to iso(it.at))
        }
    },
)
