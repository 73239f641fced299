/*
 * Lists the passenger's trip history and opens one trip's detail in a full-width dialog.
 * `PassengerTripsTab` loads the list for the token and a reload counter; its retry button only
 * increments the counter to rerun the load. Tapping a row stores the trip id, which composes
 * `PassengerTripDetail` inside a `Dialog`; clearing the id closes it. The detail screen fetches
 * the trip by id and shows its map, addresses, driver, fare, payment, distance and rating. Both
 * screens choose between content, error and spinner by what has arrived so far.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException

/** The passenger's past trips from the server, newest first; a row opens its detail. */
@Composable
fun PassengerTripsTab(token: String, onBack: () -> Unit) {
    // Keyed on the token, so another account starts from null and the spinner rather than the old
    // list.
    var trips by remember(token) { mutableStateOf<List<TripHistoryItem>?>(null) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    // Incrementing restarts the `LaunchedEffect` below, which is the only way to retry.
    var reload by remember { mutableIntStateOf(0) }
    var openTripId by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(token, reload) {
        // Cleared first so that a retry after a failure shows the spinner instead of the old
        // error.
        error = null
        try {
            val outcome = Repositories.passengerHistory.history(token)
            val body = outcome.body()
            // A successful status with an empty body is also reported as an error for that HTTP
            // code.
            if (outcome.isSuccessful && body != null) trips = body else error = passengerDataHttpError(outcome.code())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = passengerDataException(e)
        }
    }
    // Only one detail is open at a time; dismissing the dialog or pressing back in the detail sets
    // the id to null.
    openTripId?.let { id ->
        Dialog(onDismissRequest = { openTripId = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            PassengerTripDetail(token, id) { openTripId = null }
        }
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("سفرهای من", onBack = onBack)
        val list = trips
        when {
            // The error screen appears only while no list has ever loaded; a later failed reload
            // leaves the loaded list showing.
            error != null && list == null -> PaxState("سفرها دریافت نشد", error.orEmpty()) { reload++ }
            list == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
            list.isEmpty() -> PaxState("هنوز سفری ندارید", "سفرهای شما پس از درخواست اینجا دیده می‌شوند.")
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows keep the order the server returned.
                list.forEach { trip ->
                    Surface(
                        onClick = { openTripId = trip.id },
                        modifier = Modifier.fillMaxWidth(),
                        shape = PassengerDesign.radius,
                        color = Color.White,
                        border = BorderStroke(1.dp, PassengerDesign.line),
                    ) {
                        Column(Modifier.padding(14.dp)) {
                            // The server's own status text wins; otherwise
                            // `passengerHistoryStatus` supplies it. Only "completed" is blue, and
                            // every other status, including trips in progress, is red.
                            Text(
                                trip.status_display ?: passengerHistoryStatus(trip.status),
                                color = if (trip.status == "completed") PassengerDesign.blue else PassengerDesign.red,
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp,
                            )
                            Text("از ${tripAddressLabel(trip.origin_address)}", color = PassengerDesign.ink, fontSize = 13.sp, maxLines = 1)
                            Text("به ${tripAddressLabel(trip.dest_address)}", color = PassengerDesign.ink, fontSize = 13.sp, maxLines = 1)
                            // Missing parts are dropped: with no trip code the line reads fare,
                            // then date, joined by " • ". The Jalali date is preferred to the raw
                            // `requested_at`.
                            Text(
                                listOfNotNull("${trip.fare.toMoney()} تومان", trip.requested_at_jalali ?: trip.requested_at, trip.trip_code).joinToString(" • "),
                                color = PassengerDesign.muted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Checked in order: "completed", "no_driver", any status `isCancelledTrip` accepts, and everything
 * else is labelled in progress.
 */
internal fun passengerHistoryStatus(status: String): String = when {
    status == "completed" -> "انجام‌شده"
    status == "no_driver" -> "بدون راننده"
    isCancelledTrip(status) -> "لغوشده"
    else -> "در جریان"
}

/** One trip loaded by id: route map, addresses, driver, fare and the passenger's rating. */
@Composable
fun PassengerTripDetail(token: String, tripId: Int, onBack: () -> Unit) {
    // Keyed on both the token and the trip id, so opening another trip starts empty instead of
    // showing the previous one.
    var trip by remember(token, tripId) { mutableStateOf<TripResponse?>(null) }
    var error by remember(token, tripId) { mutableStateOf<String?>(null) }
    // Loads once per key, with no retry; a failure stays on the error screen until the dialog is
    // closed.
    LaunchedEffect(token, tripId) {
        try {
            val outcome = Repositories.trips.getTrip(token, tripId)
            val body = outcome.body()
            if (outcome.isSuccessful && body != null) trip = body else error = passengerDataHttpError(outcome.code())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = passengerDataException(e)
        }
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("جزئیات سفر", onBack = onBack)
        val current = trip
        // A loaded trip takes precedence over an error, and the spinner shows while neither is
        // set.
        when {
            current != null -> Column(Modifier.verticalScroll(rememberScrollState())) {
                PaxTripMap(token, current, Modifier.fillMaxWidth().height(180.dp))
                Column(Modifier.padding(20.dp)) {
                    Text(passengerTripTitle(current), color = PassengerDesign.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    current.trip_code?.let { Text("کد سفر: $it", color = PassengerDesign.muted, fontSize = 12.sp) }
                    PaxAddress(destination = false, label = "مبدأ", address = current.origin_address)
                    PaxAddress(destination = true, label = "مقصد", address = current.dest_address)
                    // Driver lines appear only when the trip has a driver; missing car model,
                    // colour or plate are left out of the joined line.
                    current.driver?.let { driver ->
                        Text("راننده: ${driver.full_name.orEmpty()}", color = PassengerDesign.ink)
                        Text(listOfNotNull(driver.car_model, driver.car_color, driver.plate_number).joinToString(" • "), color = PassengerDesign.muted, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("کرایه: ${current.fare.toMoney()} تومان", color = PassengerDesign.ink, fontWeight = FontWeight.Bold)
                    // Any method other than "wallet", including null, is shown as cash.
                    Text(if (current.payment_method == "wallet") "پرداخت از کیف پول" else "پرداخت نقدی", color = PassengerDesign.muted, fontSize = 13.sp)
                    // Distance and the passenger's rating each appear only when the server sent
                    // them.
                    current.distance_km?.let { Text("مسافت: $it کیلومتر", color = PassengerDesign.muted, fontSize = 13.sp) }
                    current.rating_by_passenger?.let { Text("امتیاز شما: $it از ۵", color = PassengerDesign.muted, fontSize = 13.sp) }
                }
            }
            error != null -> PaxState("جزئیات سفر دریافت نشد", error.orEmpty())
            else -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(24.dp))
        }
    }
}
