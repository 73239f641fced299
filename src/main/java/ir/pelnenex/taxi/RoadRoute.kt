/*
 * Loads a city map center and a street route between two pins for Compose screens, and supplies
 * matching status text. rememberCityMapCenter starts from a fixed fallback point and replaces it
 * only with a valid server answer. rememberRoadRoute runs a polling loop inside a LaunchedEffect
 * and writes each outcome into one RoadRouteUi state: empty, loading, points, or a message.
 * routeGrid buckets the origin so small moves skip a new request. RouteFeedback renders the
 * loading or message part of that state.
 */
package ir.pelnenex.taxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.delay

val DRIVER_ROUTE_COLOR = Color(0xFFF28A24)

/**
 * Rounds each coordinate after scaling by 1000, so points about 0.001 degree apart share a bucket;
 * lat 29.61234 and lng 52.50049 give "29612.0:52500.0", because round on a Double keeps the ".0".
 */
fun routeGrid(point: MapPoint): String =
    "${round(point.lat * 1000)}:${round(point.lng * 1000)}"

/**
 * Codes other than those listed, including 200 with an unusable body, fall to the generic message.
 */
fun roadRouteFailureText(code: Int): String = when (code) {
    401 -> "برای دریافت مسیر دوباره وارد شوید."
    403 -> "دسترسی مسیریابی برای این حساب تأیید نشد (403)."
    404 -> "سرویس مسیریابی روی سرور پیدا نشد (404)."
    503 -> "نمایش مسیر خیابانی در دسترس نیست (503). پین‌های مبدأ و مقصد باقی‌اند؛ محاسبه کرایه جداگانه انجام می‌شود."
    429 -> "مسیریابی کمی بعد دوباره انجام می‌شود."
    else -> "مسیر خیابانی آماده نشد؛ پین‌های مبدأ و مقصد را بررسی کنید."
}

@Composable
fun rememberCityMapCenter(token: String): MapPoint {
    // Keyed by token, so a new token resets the center to the fallback until its own request
    // succeeds.
    val center = remember(token) { mutableStateOf(MapPoint(29.60, 52.50, "موقعیت نمایشی")) }
    LaunchedEffect(token) {
        if (token.isBlank()) return@LaunchedEffect
        try {
            val response = Repositories.geo.cityMapConfig(token)
            val body = response.body()
            // A failed response, missing body or blank city leaves the fallback in place.
            if (body == null || !response.isSuccessful || body.city.isBlank()) return@LaunchedEffect
            val next = MapPoint(body.lat, body.lng, body.city)
            if (validRoutePoint(next)) center.value = next
        } catch (error: CancellationException) {
            // Rethrown so the effect can still be cancelled when the token changes or the
            // composable leaves.
            throw error
        } catch (ignored: Exception) {
            // Keep the fallback center when the city map cannot be loaded.
        }
    }
    return center.value
}

@Composable
fun rememberRoadRoute(
    token: String,
    origin: MapPoint?,
    dest: MapPoint?,
    identity: String,
    enabled: Boolean = true,
    liveOrigin: Boolean = false,
): RoadRouteUi {
    val foreground = rememberForeground()
    val latestOrigin by rememberUpdatedState(origin)
    // With liveOrigin the key is null, so origin moves don't restart the effect; the loop reads
    // latestOrigin instead.
    val originKey = if (liveOrigin) null else "${origin?.lat}:${origin?.lng}"
    val validOrigin = validRoutePoint(origin)
    val state = remember(token, identity, dest?.lat, dest?.lng, originKey, validOrigin) { mutableStateOf(RoadRouteUi()) }

    // enabled and foreground are effect keys but not state keys, so toggling either reruns the
    // effect, which clears the state first.
    LaunchedEffect(token, identity, dest?.lat, dest?.lng, originKey, validOrigin, enabled, foreground) {
        state.value = RoadRouteUi()
        if (!enabled || !foreground) return@LaunchedEffect
        if (token.isBlank()) {
            state.value = RoadRouteUi(message = roadRouteFailureText(401))
            return@LaunchedEffect
        }
        // This checks the origin captured at launch, not latestOrigin; a null origin leaves the
        // state empty.
        if (origin == null) return@LaunchedEffect
        val endPoint = dest ?: return@LaunchedEffect
        if (!validRoutePoint(endPoint)) {
            state.value = RoadRouteUi(message = "موقعیت مقصد برای مسیریابی معتبر نیست.")
            return@LaunchedEffect
        }

        // Holds the bucket of the last usable route; it is cleared whenever the origin becomes
        // invalid or moves mid-request, which forces a refetch.
        var completedGrid: String? = null
        while (true) {
            val currentOrigin = latestOrigin
            if (!validRoutePoint(currentOrigin)) {
                completedGrid = null
                state.value = RoadRouteUi(message = "در انتظار موقعیت معتبر مبدأ…")
                delay(20_000)
                continue
            }

            val requestOrigin = currentOrigin!!
            val grid = routeGrid(requestOrigin)

            // The same bucket as the last success skips the request and only waits for the next
            // poll.
            if (grid != completedGrid) {
                state.value = state.value.copy(loading = true, message = null)

                try {
                    val response = Repositories.geo.roadRoute(
                        token,
                        requestOrigin.lat,
                        requestOrigin.lng,
                        endPoint.lat,
                        endPoint.lng,
                    )

                    val currentOriginAfterResponse = latestOrigin
                    // Compares the bucket, not the exact point, so drift within about 0.001 degree
                    // still accepts the response.
                    if (currentOriginAfterResponse === null || !validRoutePoint(currentOriginAfterResponse) || routeGrid(currentOriginAfterResponse) != grid) {
                        // The origin moved while the route was loading; request again shortly.
                        state.value = RoadRouteUi()
                        completedGrid = null
                        // A short wait before retrying with the newer origin, instead of the full
                        // 20 seconds.
                        delay(250)
                        continue
                    }

                    val body = response.body()
                    val points = body?.points
                        .orEmpty()
                        .mapNotNull { coordinate ->
                            if (coordinate.size != 2) {
                                null
                            } else {
                                MapPoint(
                                    lat = coordinate[0],
                                    lng = coordinate[1],
                                    label = "مسیر",
                                ).takeIf(::validRoutePoint)
                            }
                        }

                    val source = body?.source.orEmpty()

                    // The size equality rejects the route if any coordinate was dropped for not
                    // having two values or for failing validRoutePoint; fewer than 2 or more than
                    // 10,000 points is also rejected.
                    val routeIsUsable =
                        response.isSuccessful &&
                                body != null &&
                                source == "neshan" &&
                                points.size in 2..10_000 &&
                                points.size == body.points.size

                    // Only a usable route marks the bucket done, so failures are retried on the
                    // next poll.
                    if (routeIsUsable) completedGrid = grid

                    state.value = if (routeIsUsable) {
                        RoadRouteUi(points = points)
                    } else {
                        RoadRouteUi(
                            message = roadRouteFailureText(response.code()),
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // completedGrid is left unchanged, so the same bucket is requested again after
                    // the delay.
                    state.value = RoadRouteUi(message = "دریافت مسیر ممکن نشد؛ اینترنت را بررسی کنید.")
                }
            }

            // Re-check the live origin every 20 seconds; the effect restarts when its keys change.
            delay(20_000)
        }
    }
    return state.value
}

@Composable
fun RouteFeedback(route: RoadRouteUi, modifier: Modifier = Modifier) {
    // Loading takes precedence over a message; with neither set, nothing is drawn.
    when {
        route.loading -> Text("در حال دریافت مسیر خیابانی…", modifier, color = Color(0xFF596779), fontSize = 11.sp)
        route.message != null -> Text(route.message, modifier, color = PelnenexColors.driverWarning, fontSize = 11.sp)
    }
}
