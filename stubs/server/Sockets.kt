// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// the trip WebSocket ws/trip/{id}/ (chat relay, status and driver location pushes) and the driver
// live channel ws/driver/ (online/offline, location acks, offers, accept, stages, cancel, rating).
package ir.pelnenex.taxi.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.num(name: String) = str(name)?.toDoubleOrNull()?.takeIf { it.isFinite() }

internal fun parseFrame(text: String): JsonObject? =
    try { JsonParser.parseString(text).asJsonObject } catch (e: RuntimeException) { null }

/** A socket listener whose callbacks run under the backend's lock; [gone] runs once on close or failure. */
private open class Locked(val b: StubBackend, val onText: (WebSocket, JsonObject) -> Unit, val gone: (WebSocket) -> Unit) :
    WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = parseFrame(text) ?: return
        synchronized(b.lock) { onText(webSocket, frame) }
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(b.lock) { gone(webSocket) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        synchronized(b.lock) { gone(webSocket) }
}

/** The trip's driver_location event, or null without a fresh fix. */
internal fun StubBackend.locationEvent(t: Trip): Map<String, Any?>? =
    driverLocation(t)?.let { linkedMapOf<String, Any?>("type" to "driver_location", "trip_id" to t.id) + it }

/** Handles one driver-channel frame from [mobile] and returns the reply, if the protocol has one. */
internal fun StubBackend.driverFrame(mobile: String, f: JsonObject): Map<String, Any?>? {
    val d = accounts[mobile]?.driver
    val tripId = f.num("trip_id")?.toInt() ?: -1
    fun noProfile(type: String) = mapOf("type" to type, "trip_id" to tripId, "ok" to false, "error" to "پرونده‌ی راننده ثبت نشده است")
    return when (f.str("type")) {
        "online" -> {
            val refusal = when {
                d == null || d.status == "pending" -> "not_approved" to "حساب شما هنوز تأیید نشده است"
                d.status != "approved" -> "not_approved" to "حساب شما فعال نیست: ${d.blockReason ?: d.rejectionReason ?: d.status}"
                !canGoOnline(d) -> "wallet" to "بدهی کیف پول به سقف رسیده است؛ برای آنلاین شدن کیف پول را شارژ کنید"
                else -> null
            }
            if (refusal != null || d == null) {
                mapOf("type" to "online", "ok" to false, "reason" to refusal?.first, "error" to refusal?.second)
            } else {
                d.online = true
                val lat = f.num("lat")
                val lng = f.num("lng")
                if (lat != null && lng != null && inIran(lat, lng)) {
                    d.lat = lat
                    d.lng = lng
                    d.fixAt = System.currentTimeMillis()
                    d.unavailable = false
                }
                dispatch()
                mapOf("type" to "online", "ok" to true)
            }
        }
        "offline" -> {
            d?.online = false
            mapOf("type" to "offline", "ok" to true)
        }
        "location" -> {
            val lat = f.num("lat")
            val lng = f.num("lng")
            val fixed = lat != null && lng != null && inIran(lat, lng)
            // A packet without a usable fix marks the driver unavailable until the next good one.
            d?.unavailable = !fixed || f.get("unavailable")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            if (d != null && fixed) {
                d.lat = lat!!
                d.lng = lng!!
                d.heading = f.num("heading")
                d.accuracy = f.num("accuracy")
                d.fixAt = System.currentTimeMillis()
                val t = activeTripOf(mobile)
                if (t != null && !d.unavailable) locationEvent(t)?.let { ev -> t.sockets.forEach { it.first.send(gson.toJson(ev)) } }
                if (ready(d)) dispatch()
            }
            mapOf(
                "type" to "location_ack", "id" to f.num("id")?.toLong(), "session" to f.str("session"),
                "ready" to (d != null && ready(d)),
            )
        }
        "accept" -> d?.let { accept(it, tripId) } ?: noProfile("accept")
        "reject" -> {
            if (d?.offerTrip == tripId) {
                d.offerTrip = null
                dispatch()
            }
            null
        }
        "stage" -> {
            if (d == null) return noProfile("stage")
            val error = stage(d, tripId, f.str("status").orEmpty(), f.str("pickup_code"))
            if (error == null) mapOf("type" to "stage", "trip_id" to tripId, "ok" to true, "status" to trips[tripId]?.status)
            else mapOf("type" to "stage", "trip_id" to tripId, "ok" to false, "error" to error)
        }
        "cancel", "rate" -> {
            val type = f.str("type")!!
            val t = trips[tripId]?.takeIf { it.driver == mobile }
                ?: return mapOf("type" to type, "trip_id" to tripId, "ok" to false, "error" to "سفر پیدا نشد")
            try {
                if (type == "cancel") {
                    cancel(t, "driver")
                    mapOf("type" to "trip_status", "trip_id" to tripId, "status" to t.status)
                } else {
                    rate(t, "driver", f.num("score")?.toInt(), f.str("comment"))
                    mapOf("type" to "rate", "trip_id" to tripId, "ok" to true)
                }
            } catch (e: Refuse) {
                mapOf("type" to type, "trip_id" to tripId, "ok" to false, "error" to e.message)
            }
        }
        else -> null
    }
}

internal fun StubBackend.socketRoutes() = listOf(
    Route("GET", "ws/trip/{n}/") { c ->
        val t = trips[c.n] ?: throw Refuse(404, "سفر پیدا نشد")
        val side = sideOf(t, c.me) ?: throw Refuse(403, "این سفر به شما مربوط نیست")
        MockResponse().withWebSocketUpgrade(object : Locked(
            this, { _, f -> if (f.str("action") == "chat_message") chat(t, side, f.str("text").orEmpty()) },
            { ws -> t.sockets.removeAll { it.first === ws } },
        ) {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                t.sockets += webSocket to side
                // The passenger sees the driver at once instead of after the next fix.
                if (side == "passenger") locationEvent(t)?.let { webSocket.send(gson.toJson(it)) }
                Unit
            }
        })
    },
    Route("GET", "ws/driver/") { c ->
        val mobile = c.me.mobile
        MockResponse().withWebSocketUpgrade(object : Locked(
            this, { ws, f -> driverFrame(mobile, f)?.let { ws.send(gson.toJson(it)) } },
            { ws ->
                // Only the newest channel counts; losing it takes the driver offline.
                if (channels[mobile] === ws) {
                    channels.remove(mobile)
                    accounts[mobile]?.driver?.online = false
                }
            },
        ) {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                channels[mobile] = webSocket
                Unit
            }
        })
    },
)

/** Drops a driver offline (suspension, rejection) and tells its channel why. */
internal fun StubBackend.forceOffline(d: Driver, reason: String, error: String) {
    if (!d.online) return
    d.online = false
    send(channels[d.mobile], "type" to "online", "ok" to false, "reason" to reason, "error" to error)
}
