package ir.pelnenex.taxi

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * Incoming trip offers: the first one on the map with its road route, each as a card with its
 * fare, addresses, distance to the pickup and a countdown of [OFFER_COUNTDOWN_SECONDS]. While an
 * acceptance waits for the server ([pendingAcceptanceTripId]) no offer can be answered again.
 */
@Composable
fun DriverOffersScreen(
    token: String,
    offers: List<TripOffer>,
    myLocation: MapPoint?,
    onAccept: (Int) -> Unit,
    onReject: (Int) -> Unit,
    pendingAcceptanceTripId: Int?,
) {
    BrandStatusBar(false)
    val first = offers.firstOrNull() ?: return
    val origin = MapPoint(first.originLat, first.originLng, "مبدأ مسافر", PinKind.ORIGIN)
    val dest = MapPoint(first.destLat, first.destLng, "مقصد", PinKind.DEST)
    val route = rememberRoadRoute(token, origin, dest, "offer:${first.tripId}")
    Column(Modifier.fillMaxSize().background(PelnenexColors.driverBg)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            PelnenexMap(
                modifier = Modifier.fillMaxSize(),
                center = origin,
                markers = listOfNotNull(origin, dest, myLocation?.copy(kind = PinKind.DRIVER)),
                fitKey = first.tripId,
                fitPoints = listOfNotNull(origin, dest, myLocation),
                routePoints = route.points,
                routeColor = DriverTripAccent,
                fitPaddingPx = with(LocalDensity.current) { 40.dp.roundToPx() },
            )
        }
        Column(
            Modifier
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.6f).dp)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            offers.forEach { offer ->
                OfferCard(offer, myLocation, pendingAcceptanceTripId, onAccept, onReject)
            }
        }
    }
}

@Composable
private fun OfferCard(
    offer: TripOffer,
    myLocation: MapPoint?,
    pendingAcceptanceTripId: Int?,
    onAccept: (Int) -> Unit,
    onReject: (Int) -> Unit,
) {
    // An offer without a deadline gets the full countdown from the moment it is shown.
    val deadline = remember(offer.tripId) {
        offer.deadlineMs.takeIf { it > 0L } ?: (System.currentTimeMillis() + OFFER_COUNTDOWN_SECONDS * 1000L)
    }
    var secondsLeft by remember(offer.tripId) { mutableIntStateOf(offerSecondsLeft(deadline)) }
    LaunchedEffect(offer.tripId) {
        while (secondsLeft > 0) {
            delay(250)
            secondsLeft = offerSecondsLeft(deadline)
        }
    }
    val accepting = pendingAcceptanceTripId == offer.tripId
    val canAnswer = pendingAcceptanceTripId == null && secondsLeft > 0
    Surface(shape = RoundedCornerShape(22.dp), color = PelnenexColors.driverCard, shadowElevation = 3.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("درخواست سفر جدید", color = PelnenexColors.driverText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.size(40.dp).background(if (secondsLeft <= 5) PelnenexColors.driverDanger else DriverTripAccent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(secondsLeft.toString().toPersianDigits(), color = PelnenexColors.driverCard, fontWeight = FontWeight.Bold)
                }
            }
            Text(
                offer.fare.toMoney().toPersianDigits() + " تومان",
                color = PelnenexColors.driverText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp),
            )
            val pickupKm = myLocation?.let { distanceKm(it.lat, it.lng, offer.originLat, offer.originLng) }
            Text(
                listOfNotNull(
                    "مسافت سفر: ${kmText(offer.distanceKm)}",
                    pickupKm?.let { "تا مبدأ: ${kmText(it)}" },
                    if (offer.paymentMethod == "wallet") "کیف پول" else "نقدی",
                ).joinToString(" · "),
                color = PelnenexColors.driverTextMuted,
                fontSize = 12.sp,
            )
            if (offer.passengerName.isNotBlank()) {
                Text("مسافر: ${offer.passengerName}", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
            }
            Text("از: ${tripAddressLabel(offer.originAddress)}", color = PelnenexColors.driverText, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            Text("به: ${tripAddressLabel(offer.destAddress)}", color = PelnenexColors.driverText, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            val stacked = taxiShahrStackOfferActions(
                LocalConfiguration.current.screenWidthDp.toFloat(),
                LocalDensity.current.fontScale,
            )
            val accept = @Composable { modifier: Modifier ->
                Button(
                    onClick = { onAccept(offer.tripId) },
                    enabled = canAnswer,
                    modifier = modifier.height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverSuccess),
                ) { Text(if (accepting) "در حال بررسی پذیرش…" else "قبول سفر", fontWeight = FontWeight.Bold) }
            }
            val reject = @Composable { modifier: Modifier ->
                OutlinedButton(
                    onClick = { onReject(offer.tripId) },
                    enabled = canAnswer,
                    modifier = modifier.height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) { Text("رد سفر", color = PelnenexColors.driverDanger) }
            }
            if (stacked) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    accept(Modifier.fillMaxWidth())
                    reject(Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    accept(Modifier.weight(2f))
                    reject(Modifier.weight(1f))
                }
            }
        }
    }
}

/** Whole seconds left, rounded up, so the last partial second still shows 1. */
private fun offerSecondsLeft(deadlineMs: Long): Int =
    ((deadlineMs - System.currentTimeMillis() + 999) / 1000).toInt().coerceIn(0, OFFER_COUNTDOWN_SECONDS)

private fun kmText(km: Double): String =
    if (km.isFinite() && km >= 0) String.format(Locale.US, "%.1f", km).toPersianDigits() + " کیلومتر" else "—"

/** Great-circle distance (haversine) in kilometres. */
private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
