/*
 * Builds the passenger home screen: a full-screen map with a bottom sheet that shows route
 * selection while there is no active trip and the trip panel once there is one. A completed,
 * unrated trip that was not put off shows only the rating dialog instead. PassengerHomeTab reads
 * device location from rememberPassengerGps, taxis from rememberNearbyTaxis and a road route, and
 * combines them into map markers and camera keys. It then hands the view model and callbacks down
 * to RouteSelection or ActiveTripPanel. Picked places and payment method go back through the view
 * model, while map taps, requests, cancel and finish go to the caller's callbacks.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Home of the passenger app: the map, route choice (map taps, search, favourites), fare, payment
 * method and request; once a trip exists, its progress, the driver, chat, cancel and the rating.
 */
@Composable
fun PassengerHomeTab(
    token: String,
    vm: PassengerTripViewModel,
    origin: MapPoint?,
    destination: MapPoint?,
    originAddress: String?,
    destAddress: String?,
    fare: Double?,
    loading: Boolean,
    message: String?,
    active: TripResponse?,
    driverLocation: MapPoint?,
    walletBalance: Long?,
    onMapPoint: (Double, Double) -> Unit,
    onOpenMenu: () -> Unit,
    onRequest: () -> Unit,
    onCancel: () -> Unit,
    onFinish: () -> Unit,
    ratingSubmitting: Boolean,
    ratingError: String?,
    ratingDismissedTripId: Int?,
    onSubmit: (Int, String) -> Unit,
    onDismissRating: () -> Unit,
    introSeen: Boolean,
    onIntroSeen: () -> Unit,
    onOpenChat: () -> Unit,
) {
    val context = LocalContext.current
    val state by vm.uiState.collectAsStateWithLifecycle()
    val gps = rememberPassengerGps(context)
    val cityCenter = rememberCityMapCenter(token)
    // The camera center prefers the chosen origin, then the latest device fix, then the city
    // center, so it has a value even before any location is known.
    val center = origin ?: gps.point ?: cityCenter

    // The rating covers the whole tab until it is sent or put off.
    if (active != null && active.status == "completed" && active.rating_by_passenger == null && ratingDismissedTripId != active.id) {
        PassengerRatingDialog(
            driverName = active.driver?.full_name,
            trip = active,
            token = token,
            loading = ratingSubmitting,
            errorMessage = ratingError,
            onSubmit = onSubmit,
            onDismiss = onDismissRating,
        )
        // Returning here skips everything below, so the nearby-taxi loop and the road route leave
        // the composition while the dialog shows and start afresh once it is gone. The GPS state
        // read above stays remembered.
        return
    }

    // Taxis are only asked for when no trip is active. Passing null during a trip makes
    // rememberNearbyTaxis clear its list and end its loop.
    val nearby = rememberNearbyTaxis(token, if (active == null) passengerNearbyCenter(origin, gps.point, gps.enabled, gps.fixNanos, SystemClock.elapsedRealtimeNanos()) else null)
    // During a trip both ends come from the trip itself. A missing latitude or longitude drops
    // that pin, which also leaves the route and the camera fit without both ends.
    val routeOrigin = if (active != null) active.origin_lat?.let { lat -> active.origin_lng?.let { MapPoint(lat, it, "مبدأ", PinKind.ORIGIN) } } else origin
    val routeDest = if (active != null) active.dest_lat?.let { lat -> active.dest_lng?.let { MapPoint(lat, it, "مقصد", PinKind.DEST) } } else destination
    // The key is "passenger:0" while choosing and carries the trip id during a trip, for example
    // "passenger:42", so each trip gets its own key.
    val route = rememberRoadRoute(token, routeOrigin, routeDest, "passenger:${active?.id ?: 0}")
    // The route ends and the driver come first. Nearby taxis are added only while choosing,
    // matching the null center passed above.
    val markers = listOfNotNull(routeOrigin, routeDest, driverLocation) +
        (if (active == null) nearby else emptyList())

    Box(Modifier.fillMaxSize()) {
        PelnenexMap(
            modifier = Modifier.fillMaxSize(),
            center = center,
            markers = markers,
            // While choosing, the camera follows the chosen origin, else the passenger or the city.
            recenterKey = if (active == null && routeDest == null) center.hashCode() else 0,
            // The camera frames the route once both ends exist, and again when they or the route change.
            fitKey = if (routeOrigin != null && routeDest != null) routeOrigin.hashCode() + 31 * routeDest.hashCode() + route.points.hashCode() else 0,
            fitPoints = listOfNotNull(routeOrigin, routeDest),
            routePoints = route.points,
            routeColor = PassengerDesign.blue,
            onMapClick = if (active == null) onMapPoint else null,
        )
        // The top overlay holds the menu button and an intro card that stays until the caller
        // reports it seen through onIntroSeen.
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp)) {
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 3.dp) {
                IconButton(onClick = onOpenMenu) { Icon(Icons.Filled.Menu, "منو", tint = PassengerDesign.ink) }
            }
            if (!introSeen) {
                Spacer(Modifier.height(8.dp))
                Surface(Modifier.fillMaxWidth(), shape = PassengerDesign.radius, color = Color.White, shadowElevation = 3.dp) {
                    Column(Modifier.padding(14.dp)) {
                        Text("سفر با پلننکس", color = PassengerDesign.ink, fontWeight = FontWeight.Bold)
                        Text(
                            "مبدأ و مقصد را روی نقشه بزنید یا جستجو کنید؛ کرایه پیش از درخواست نمایش داده می‌شود.",
                            color = PassengerDesign.muted,
                            fontSize = 12.sp,
                        )
                        TextButton(onClick = onIntroSeen) { Text("متوجه شدم") }
                    }
                }
            }
        }
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
            // The sheet stays within 560 dp and scrolls inside, so a long panel does not cover the
            // whole map.
            Column(
                Modifier.navigationBarsPadding().heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            ) {
                // No active trip means route choice. Any trip, including a finished one, shows the
                // trip panel until active becomes null.
                if (active == null) {
                    RouteSelection(
                        token, vm, state, center, gps, origin, destination, originAddress, destAddress,
                        fare, loading, message, walletBalance, onMapPoint, onRequest,
                    )
                } else {
                    ActiveTripPanel(token, vm, state, active, driverLocation, loading, message, onRequest, onCancel, onFinish, onOpenChat)
                }
            }
        }
    }
}

/**
 * Route choice proceeds in order: origin, then destination, then fare, payment and the request.
 * Each step's controls appear only once the earlier values exist, so the same composable walks the
 * passenger through every stage.
 */
@Composable
private fun RouteSelection(
    token: String,
    vm: PassengerTripViewModel,
    state: PassengerTripUiState,
    center: MapPoint,
    gps: PassengerGps,
    origin: MapPoint?,
    destination: MapPoint?,
    originAddress: String?,
    destAddress: String?,
    fare: Double?,
    loading: Boolean,
    message: String?,
    walletBalance: Long?,
    onMapPoint: (Double, Double) -> Unit,
    onRequest: () -> Unit,
) {
    Text(
        when {
            origin == null -> "مبدأ را روی نقشه بزنید یا جستجو کنید"
            destination == null -> "مقصد را روی نقشه بزنید یا جستجو کنید"
            else -> "مسیر سفر"
        },
        color = PassengerDesign.ink,
        fontWeight = FontWeight.Bold,
        fontSize = 17.sp,
    )
    if (origin != null) PaxAddress(destination = false, label = "مبدأ", address = originAddress)
    if (destination != null) PaxAddress(destination = true, label = "مقصد", address = destAddress)
    val myLocation = gps.point
    // The my-location shortcut shows only before an origin is picked and only once GPS has a
    // point. It goes through onMapPoint just as a map tap would.
    if (origin == null && myLocation != null) {
        OutlinedButton(onClick = { onMapPoint(myLocation.lat, myLocation.lng) }, content = ComposableSingletonsPassengerRouteSelection.myLocationButtonContent)
    }
    Spacer(Modifier.height(8.dp))
    // Search and favourites disappear once a destination exists. Until then, a favourite fills the
    // origin while none is set and the destination after that. Search allows a destination only
    // after an origin is set.
    if (destination == null) {
        RouteSearchControls(token, center, destinationEnabled = origin != null) { isOrigin, place -> vm.pickPlace(isOrigin, place) }
        PaxFavoritePlaces(token, center, originSelection = origin == null) { place -> vm.pickPlace(origin == null, place) }
    }
    if (isCargoApp()) CargoSelection(state.cargo, PassengerHomeTabUpdateCargo(vm), enabled = !loading)
    Spacer(Modifier.height(12.dp))
    // Fare and payment appear together, so the payment chips stay hidden until there is a fare to
    // pay.
    if (fare != null) {
        Text("کرایه تخمینی: ${fare.toMoney()} تومان", color = PassengerDesign.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(8.dp))
        PaymentChoice(state.paymentMethod, walletBalance, enabled = !loading) { vm.setPaymentMethod(it) }
        Spacer(Modifier.height(12.dp))
    }
    message?.let {
        PaxNotice(it, error = true)
        Spacer(Modifier.height(8.dp))
    }
    // With both ends set, no fare and nothing loading, the estimate is missing, so a retry is
    // offered. While loading, this button is left out.
    if (origin != null && destination != null && fare == null && !loading) {
        OutlinedButton(onClick = PassengerHomeTabRetryFare(vm), modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsPassengerRouteSelection.retryFareButtonContent)
    }
    if (origin != null && destination != null) {
        // The request button shows as soon as both ends exist but stays disabled until a fare
        // arrives.
        PaxButton("درخواست سفر", onRequest, enabled = fare != null, loading = loading)
    }
}

/**
 * Any method other than "wallet" shows as cash, so an unknown value reads as cash. The balance is
 * added to the wallet label only when known, and the trip panel passes null, so there the label
 * has no balance.
 */
@Composable
private fun PaymentChoice(method: String, walletBalance: Long?, enabled: Boolean, onChoose: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        FilterChip(selected = method != "wallet", onClick = { onChoose("cash") }, enabled = enabled, label = { Text("پرداخت نقدی") })
        FilterChip(
            selected = method == "wallet",
            onClick = { onChoose("wallet") },
            enabled = enabled,
            label = { Text(walletBalance?.let { "کیف پول (${it.toMoney()})" } ?: "کیف پول") },
        )
    }
}

/**
 * Shows one trip from the search for a driver to its end. Which parts appear depends on
 * trip.status, and isTerminalTripStatus separates stages where the trip can still change from
 * finished ones.
 */
@Composable
private fun ActiveTripPanel(
    token: String,
    vm: PassengerTripViewModel,
    state: PassengerTripUiState,
    trip: TripResponse,
    driverLocation: MapPoint?,
    loading: Boolean,
    message: String?,
    onRequest: () -> Unit,
    onCancel: () -> Unit,
    onFinish: () -> Unit,
    onOpenChat: () -> Unit,
) {
    // The flag is keyed by trip id, so a new trip never inherits an open cancel screen from the
    // previous one.
    var cancelOpen by remember(trip.id) { mutableStateOf(false) }
    val terminal = isTerminalTripStatus(trip.status)
    // The cancel screen is drawn above the panel, and only while the trip is not terminal. Once
    // the trip turns terminal it disappears even if cancelOpen is still true.
    if (cancelOpen && !terminal) {
        PaxCancelScreen(trip, token, loading, message, onBack = { cancelOpen = false }, onConfirm = onCancel)
    }
    Text(passengerTripTitle(trip), color = PassengerDesign.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
    Spacer(Modifier.height(6.dp))
    // Driver details show only from acceptance on. The takeIf hides a driver attached in any other
    // status.
    trip.driver?.takeIf { trip.status in listOf("accepted", "arrived", "started", "completed") }?.let { driver ->
        Text("راننده: ${driver.full_name.orEmpty()}", color = PassengerDesign.ink)
        Text(
            listOfNotNull(driver.car_model, driver.car_color, driver.plate_number).joinToString(" • "),
            color = PassengerDesign.muted,
            fontSize = 13.sp,
        )
    }
    // The pickup code is shown only before boarding, while the driver is on the way or waiting.
    if (trip.status in listOf("accepted", "arrived")) {
        trip.pickup_code?.let { Text("کد سوار شدن: $it", color = PassengerDesign.blue, fontWeight = FontWeight.Bold) }
    }
    // The distance to the origin is shown only in "accepted", while the driver is still on the
    // way. In later stages, or without origin coordinates, a generic line is shown instead.
    if (driverLocation != null && !terminal) {
        val origin = trip.origin_lat?.let { lat -> trip.origin_lng?.let { MapPoint(lat, it, "مبدأ") } }
        val meters = origin?.let { distanceMeters(driverLocation, it) }
        Text(
            if (meters != null && trip.status == "accepted") "فاصله راننده تا مبدأ: ${meters.toMoney()} متر" else "موقعیت راننده روی نقشه به‌روز است",
            color = PassengerDesign.muted,
            fontSize = 13.sp,
        )
    }
    PaxAddress(destination = false, label = "مبدأ", address = trip.origin_address)
    PaxAddress(destination = true, label = "مقصد", address = trip.dest_address)
    Text("کرایه: ${trip.fare.toMoney()} تومان", color = PassengerDesign.ink, fontWeight = FontWeight.Bold)
    if (!terminal) {
        // A null payment method reads as cash. canChooseTripPayment decides whether the chips are
        // usable and is asked with the other method as the target: from cash it asks about wallet,
        // and the reverse. A null lock flag counts as unlocked.
        val current = trip.payment_method ?: "cash"
        PaymentChoice(current, null, enabled = canChooseTripPayment(if (current == "cash") "wallet" else "cash", current, trip.payment_method_locked == true)) {
            vm.setPaymentMethod(it)
        }
    }
    // While the cancel screen is open it receives the message itself, so the message is not
    // repeated here.
    message?.takeIf { !cancelOpen }?.let { PaxNotice(it, error = true) }
    Spacer(Modifier.height(12.dp))
    // Chat is offered from acceptance until the ride ends, and the label marks unread messages
    // from the view model's state.
    if (trip.status in listOf("accepted", "arrived", "started")) {
        PaxSecondary(if (state.hasUnreadChat) "گفتگو با راننده (پیام تازه)" else "گفتگو با راننده", onOpenChat)
        Spacer(Modifier.height(8.dp))
    }
    when {
        // Cancel is offered in every non-terminal stage except "started", so a ride in progress
        // cannot be cancelled from here.
        !terminal && trip.status != "started" -> PaxButton("لغو سفر", { cancelOpen = true }, danger = true)
        // Finished trips offer a new request when canRetryPassengerTrip allows it for that status,
        // and always offer a close button.
        terminal -> {
            if (canRetryPassengerTrip(trip.status)) {
                PaxButton("درخواست دوباره", onRequest, loading = loading)
                Spacer(Modifier.height(8.dp))
            }
            PaxSecondary("بستن", onFinish)
        }
    }
}

/** The passenger's wording for each trip stage. */
internal fun passengerTripTitle(trip: TripResponse): String = when {
    // Cancelled statuses are checked first, so the cancelling side decides the wording. Any status
    // not listed falls through to the searching text.
    isCancelledTrip(trip.status) -> cancellationTitle(trip.cancellation_actor)
    trip.status == "no_driver" -> "راننده‌ای پیدا نشد"
    trip.status == "accepted" -> "راننده سفر را پذیرفت و در راه است"
    trip.status == "arrived" -> "راننده به مبدأ رسید"
    trip.status == "started" -> "در مسیر مقصد"
    trip.status == "completed" -> "سفر به پایان رسید"
    else -> "در جستجوی راننده…"
}

/** Great-circle distance, rounded to whole metres. */
internal fun distanceMeters(a: MapPoint, b: MapPoint): Int {
    // Uses the haversine formula with a mean Earth radius of 6371 km. For two points 0.01 degrees
    // of latitude apart, dLat is about 0.000174533 rad and the result is 6371000 × 0.000174533,
    // about 1111.95, rounded to 1112 metres.
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.lat - a.lat)
    val dLng = Math.toRadians(b.lng - a.lng)
    val h = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2).let { it * it }
    return (2 * r * Math.asin(Math.sqrt(h))).roundToInt()
}

/** The passenger's own position as far as the device knows it. */
internal class PassengerGps(val point: MapPoint?, val enabled: Boolean, val fixNanos: Long)

/**
 * Reads the last known fix when the screen resumes or location providers change (through
 * [PassengerHomeTabRefreshReceiver]) and asks once for a current fix while the tab is shown.
 */
@SuppressLint("MissingPermission")
@Composable
private fun rememberPassengerGps(context: Context): PassengerGps {
    var point by remember { mutableStateOf<MapPoint?>(null) }
    var enabled by remember { mutableStateOf(false) }
    /**
     * fixNanos stays -1 until a first fix arrives. After that, point and fixNanos are always set
     * together from the same fix.
     */
    var fixNanos by remember { mutableLongStateOf(-1L) }
    var permitted by remember { mutableStateOf(locationPermitted(context)) }
    /**
     * A missing location service leaves manager null, which turns off both the last-known reads
     * and the current-fix request.
     */
    val manager = remember(context) { context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager }
    val refresh: () -> Unit = {
        permitted = locationPermitted(context)
        enabled = manager?.isLocationEnabled == true
        if (permitted && manager != null) {
            // The last fixes from both providers are read, and the newest by elapsed realtime
            // wins. A provider that throws counts as having none, and with no fix at all the
            // previous point is kept.
            val last = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.elapsedRealtimeNanos }
            if (last != null) {
                point = MapPoint(last.latitude, last.longitude, "موقعیت من", PinKind.ME)
                fixNanos = last.elapsedRealtimeNanos
            }
        }
    }
    /**
     * The receiver and lifecycle observer are registered once per context and owner. Calling
     * through this holder makes them always run the latest refresh lambda.
     */
    val refreshState = rememberUpdatedState(refresh)
    val owner = LocalLifecycleOwner.current
    /**
     * Registers for provider changes, not exported to other apps, and for resume events. It then
     * refreshes right away, so the first frame does not wait for a resume.
     */
    DisposableEffect(context, owner) {
        val receiver = PassengerHomeTabRefreshReceiver(refreshState)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refreshState.value() }
        owner.lifecycle.addObserver(observer)
        refreshState.value()
        // DisposableEffect runs the returned object when context or owner change or when the tab
        // leaves the composition.
        PassengerHomeTabReceiverDisposable(context, receiver, owner, observer)
    }
    val gpsGeneration = remember { AtomicInteger() }
    /**
     * The effect is keyed on permitted, so granting permission later reruns it and asks for a
     * fresh GPS fix.
     */
    DisposableEffect(permitted, manager) {
        // This is the counter value at request time. The callback compares the counter against it,
        // so any change to the counter before the fix arrives drops that fix.
        val generation = gpsGeneration.get()
        // Only the GPS provider is asked for a current fix, and only while it is switched on.
        // Otherwise the tab relies on the last known fixes.
        if (permitted && manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // runCatching keeps a failing request from crashing the tab, and the point stays as
            // the last-known read left it.
            runCatching {
                manager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, ContextCompat.getMainExecutor(context)) { location ->
                    // A fix that arrives after the tab left is dropped.
                    if (location != null && gpsGeneration.get() == generation) {
                        point = MapPoint(location.latitude, location.longitude, "موقعیت من", PinKind.ME)
                        fixNanos = location.elapsedRealtimeNanos
                    }
                }
            }
        }
        PassengerHomeTabGpsDisposable(gpsGeneration)
    }
    /**
     * Whatever the user answers, refresh rereads the permission. A grant changes permitted and so
     * restarts the current-fix effect above.
     */
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshState.value() }
    /**
     * Asks each time this composable enters the composition, and only if no location permission is
     * held yet.
     */
    LaunchedEffect(Unit) {
        if (!permitted) runCatching { launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
    }
    return PassengerGps(point, enabled, fixNanos)
}

/**
 * Either fine or coarse location counts as permitted.
 */
private fun locationPermitted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** Taxis around [center], refreshed every 30 s, or 15 s after the center moved. */
@Composable
private fun rememberNearbyTaxis(token: String, center: MapPoint?): List<MapPoint> {
    // The list is remembered per token, so a new session starts empty.
    var taxis by remember(token) { mutableStateOf<List<MapPoint>>(emptyList()) }
    val latestCenter by rememberUpdatedState(center)
    // The loop is keyed on token and on whether a center exists, not on the center itself, so
    // moving the center does not restart it. Each round reads the newest center through
    // latestCenter instead.
    LaunchedEffect(token, center == null) {
        var last: MapPoint? = null
        while (true) {
            val point = latestCenter
            // A null center clears the markers and ends the loop. A later non-null center flips
            // the key and starts the loop again.
            if (point == null) {
                taxis = emptyList()
                return@LaunchedEffect
            }
            try {
                // A null body or driver list leaves the old markers in place. Entries with invalid
                // coordinates are dropped, and each marker id is built from the driver id.
                val drivers = Repositories.trips.getNearbyDrivers(token, point.lat, point.lng).body()?.drivers
                if (drivers != null) {
                    taxis = drivers.filter { areValidCoordinates(it.lat, it.lng) }
                        .map { MapPoint(it.lat, it.lng, "تاکسی", PinKind.DRIVER, markerId = "taxi:${it.id}") }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change or leaving the composition stops
                // the loop, rather than being treated as a failed request.
                throw e
            } catch (_: Exception) {
                // The last list stays until the next round.
            }
            // The first round never counts as moved. After that, a center that differs from the
            // previous round's makes nearbyRefreshDelay return its moved delay.
            val moved = last != null && last != point
            last = point
            delay(nearbyRefreshDelay(moved))
        }
    }
    return taxis
}
