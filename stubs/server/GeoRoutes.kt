// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// place search and reverse geocode over places.tsv (our own small Tehran list), a street-grid road
// route between two points, city config, nearby drivers and the fare from haversine distance.
package ir.pelnenex.taxi.stubs

import com.google.gson.JsonObject
import java.io.File
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

class Place(val name: String, val address: String, val kind: String, val lat: Double, val lng: Double)

/**
 * places.tsv (name, address, kind, lat, lng; tab-separated) from the class path, else from
 * stubs/server under the working folder, else from the `pelnenex.stubPlaces` path.
 */
val PLACES: List<Place> by lazy {
    val text = StubBackend::class.java.getResourceAsStream("/places.tsv")?.use { it.reader().readText() }
        ?: listOfNotNull(System.getProperty("pelnenex.stubPlaces"), "stubs/server/places.tsv")
            .map(::File).firstOrNull { it.isFile }?.readText()
        ?: error("places.tsv not found (working folder must be the repo root)")
    text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val f = line.split('\t')
        Place(f[0], f[1], f[2], f[3].toDouble(), f[4].toDouble())
    }
}

const val CITY = "تهران"
const val CITY_LAT = 35.6997
const val CITY_LNG = 51.3380

fun inIran(lat: Double, lng: Double) = lat in 24.0..40.5 && lng in 43.5..64.0

fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.PI / 180
    val a = sin((lat2 - lat1) * r / 2).let { it * it } +
        cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).let { it * it }
    return 2 * 6371.0 * asin(sqrt(a))
}

/** Toman, rounded up to 1,000: a base plus a per-km rate, more for a cargo van. */
fun fareFor(km: Double, cargo: JsonObject?): Long {
    val base = max(30_000.0, 20_000 + 8_000 * km)
    val factor = when {
        cargo == null -> 1.0
        cargo.get("kind")?.takeIf { it.isJsonPrimitive }?.asString == "heavy" -> 2.2
        else -> 1.5
    }
    return ((base * factor) / 1000).let { kotlin.math.ceil(it).toLong() } * 1000
}

/** Minutes at a city average of 25 km/h, plus two for pickup. */
fun etaMinutes(km: Double): Long = (km / 25 * 60).roundToLong() + 2

private fun nearest(lat: Double, lng: Double) = PLACES.minByOrNull { haversineKm(lat, lng, it.lat, it.lng) }

/** An address for a point: the nearest listed place within 3 km, else a plain label. */
fun placeLabel(lat: Double, lng: Double): String = nearest(lat, lng)
    ?.takeIf { haversineKm(lat, lng, it.lat, it.lng) <= 3 }?.let { "${it.address}، نزدیک ${it.name}" }
    ?: "نقطه‌ی انتخاب‌شده روی نقشه"

private fun normalize(text: String) =
    asciiDigits(text).replace('ي', 'ی').replace('ك', 'ک').replace('\u200c', ' ').trim().replace(Regex("\\s+"), " ")

/** A route along the street grid: north/south first, then east/west, a point about every 150 m. */
fun gridRoute(oLat: Double, oLng: Double, dLat: Double, dLng: Double): List<List<Double>> {
    val points = mutableListOf(listOf(oLat, oLng))
    fun leg(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double) {
        val steps = max(1, (haversineKm(fromLat, fromLng, toLat, toLng) / 0.15).roundToInt()).coerceAtMost(2000)
        for (i in 1..steps) {
            points += listOf(fromLat + (toLat - fromLat) * i / steps, fromLng + (toLng - fromLng) * i / steps)
        }
    }
    leg(oLat, oLng, dLat, oLng)
    leg(dLat, oLng, dLat, dLng)
    return points
}

internal fun StubBackend.geoRoutes() = listOf(
    Route("GET", "api/geo/config/") { mapOf("city" to CITY, "lat" to CITY_LAT, "lng" to CITY_LNG) },
    Route("GET", "api/geo/search/") { c ->
        val q = normalize(c.q("q").orEmpty())
        val lat = c.q("lat")?.toDoubleOrNull() ?: CITY_LAT
        val lng = c.q("lng")?.toDoubleOrNull() ?: CITY_LNG
        val words = q.split(' ').filter { it.isNotEmpty() }
        val found = if (q.length < 2) emptyList() else PLACES.filter { p ->
            val hay = normalize(p.name + " " + p.address)
            words.all { it in hay }
        }.sortedBy { haversineKm(lat, lng, it.lat, it.lng) }.take(10)
        mapOf(
            "items" to found.map {
                mapOf("lat" to it.lat, "lng" to it.lng, "address" to it.address, "name" to it.name, "kind" to it.kind)
            },
            "attribution" to "", "source" to "local",
        )
    },
    Route("GET", "api/geo/reverse/") { c ->
        val lat = c.qd("lat")
        val lng = c.qd("lng")
        if (!inIran(lat, lng)) throw Refuse(400, "نقطه خارج از محدوده‌ی سرویس است")
        val p = nearest(lat, lng)?.takeIf { haversineKm(lat, lng, it.lat, it.lng) <= 3 }
        mapOf("address" to p?.let { "${it.address}، نزدیک ${it.name}" })
    },
    Route("GET", "api/geo/route/") { c ->
        val o = c.qd("origin_lat") to c.qd("origin_lng")
        val d = c.qd("dest_lat") to c.qd("dest_lng")
        if (!inIran(o.first, o.second) || !inIran(d.first, d.second)) {
            val text = "مبدأ یا مقصد خارج از محدوده‌ی مسیریابی است"
            throw Refuse(400, text, mapOf("message" to text))
        }
        // "neshan" is the only source the app draws; our route is computed here, not fetched.
        mapOf("points" to gridRoute(o.first, o.second, d.first, d.second), "source" to "neshan", "message" to "")
    },
    Route("GET", "api/drivers/nearby/") { c ->
        val lat = c.qd("lat")
        val lng = c.qd("lng")
        val now = System.currentTimeMillis()
        val drivers = accounts.values.mapNotNull { it.driver }.filter {
            it.online && now - it.fixAt <= 120_000 && haversineKm(lat, lng, it.lat, it.lng) <= 10
        }.take(20)
        mapOf("drivers" to drivers.map { mapOf("id" to it.id, "lat" to it.lat, "lng" to it.lng) })
    },
    Route("POST", "api/fare/estimate/") { c -> estimate(c, c.body.get("cargo")?.takeIf { it.isJsonObject }?.asJsonObject) },
    Route("POST", "api/cargo/fare/estimate/") { c ->
        estimate(c, c.body.get("cargo")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject())
    },
)

private fun estimate(c: Call, cargo: JsonObject?): Map<String, Any?> {
    val oLat = c.dd("origin_lat")
    val oLng = c.dd("origin_lng")
    val dLat = c.dd("dest_lat")
    val dLng = c.dd("dest_lng")
    if (!inIran(oLat, oLng) || !inIran(dLat, dLng)) throw Refuse(400, "مبدأ یا مقصد خارج از محدوده‌ی سرویس است")
    val km = haversineKm(oLat, oLng, dLat, dLng)
    return mapOf(
        "fare" to fareFor(km, cargo), "currency" to "IRT", "distance_km" to (km * 10).roundToLong() / 10.0,
        "duration_min" to etaMinutes(km), "route_source" to "haversine",
    )
}
