/*
 * Keeps a live WebSocket for one trip through RecoveringWebSocket and turns its JSON events into
 * caller callbacks. The request carries the auth token and tenant header. Each incoming text is
 * parsed, checked against this trip's id, then sent by its type field to the location, chat or
 * status callback. Open, disconnect and rejection events pass straight to the matching constructor
 * callbacks, and callers use connect, sendMessage and disconnect to drive it.
 */
package ir.pelnenex.taxi

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Request

class TripSocket(
    private val token: String,
    private val tripId: Int,
    private val onDriverLocation: (lat: Double, lng: Double, heading: Float?) -> Unit,
    private val onChatMessage: (ChatMessage) -> Unit = {},
    private val onTripStatus: (status: String) -> Unit = {},
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onRejected: () -> Unit = {},
    private val onLocationSnapshot: (DriverLocationSnapshot) -> Unit = {},
) {
    private val gson = Gson()

    private val connection: RecoveringWebSocket = RecoveringWebSocket(
        request = Request.Builder()
            .url(ApiClient.wsBaseUrl + "ws/trip/" + tripId + "/")
            .addHeader("Authorization", "Token " + token.removePrefix("Token ").trim())
            .addHeader("X-Tenant", BuildConfig.TENANT_SLUG)
            .build(),
        onOpen = onConnected,
        onMessage = { text ->
            try {
                val obj = gson.fromJson(text, JsonObject::class.java)
                // Events with a missing or JSON-null trip_id are dropped, as are events for
                // another trip.
                val eventTripId = obj.get("trip_id")?.takeIf { !it.isJsonNull }?.asInt ?: return@RecoveringWebSocket
                if (eventTripId != tripId) return@RecoveringWebSocket
                // A missing or unknown type is ignored without error.
                when (obj.get("type")?.asString) {
                    "driver_location" -> {
                        val lat = obj.get("lat")?.asDouble ?: return@RecoveringWebSocket
                        val lng = obj.get("lng")?.asDouble ?: return@RecoveringWebSocket
                        if (!areValidCoordinates(lat, lng)) return@RecoveringWebSocket
                        val heading = obj.get("heading")?.takeIf { !it.isJsonNull }?.asFloat
                        // Unlike heading and accuracy, age_seconds is required, so a location
                        // without it is dropped.
                        val ageSeconds = obj.get("age_seconds")?.asDouble ?: return@RecoveringWebSocket
                        if (!validLocationAge(ageSeconds)) return@RecoveringWebSocket
                        val source = obj.get("source")?.asString ?: "gps"
                        val accuracy = obj.get("accuracy")?.takeIf { !it.isJsonNull }?.asFloat
                        if (accuracy != null && !isUsableAccuracy(accuracy)) return@RecoveringWebSocket
                        // The full snapshot is delivered before the lat, lng and heading callback
                        // for the same event.
                        onLocationSnapshot(DriverLocationSnapshot(lat, lng, heading, source, ageSeconds, accuracy))
                        onDriverLocation(lat, lng, heading)
                    }
                    "chat_message" -> {
                        onChatMessage(
                            ChatMessage(
                                id = obj.get("id")?.asInt ?: 0,
                                sender_role = obj.get("sender_role")?.asString.orEmpty(),
                                text = obj.get("text")?.asString.orEmpty(),
                                created_at = obj.get("created_at")?.asString.orEmpty()
                            )
                        )
                    }
                    "trip_status" -> {
                        val status = obj.get("status")?.asString ?: return@RecoveringWebSocket
                        onTripStatus(status)
                    }
                }
            } catch (_: RuntimeException) {
                // Malformed messages are ignored.
            }
        },
        onDisconnected = onDisconnected,
        onRejected = onRejected,
    )

    fun connect() = connection.connect()

    fun sendMessage(text: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("action", "chat_message")
            addProperty("text", text)
        }
        // Returns whatever the underlying send reports, so callers can tell when the text was not
        // handed off.
        return connection.send(gson.toJson(payload))
    }

    fun disconnect() = connection.close()
}
