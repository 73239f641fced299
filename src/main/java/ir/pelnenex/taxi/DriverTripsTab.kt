/*
 * Shows a driver's trip history as a filterable list of cards. One effect fetches the history from
 * `Repositories.trips` for the given token. The results, an error message and a loading flag are
 * held in remembered state. A chosen status filter narrows the fetched list in memory without
 * refetching. A retry bumps a reload counter, which relaunches the fetch. Each remaining trip is
 * drawn by `DriverTripHistoryCard`, which picks its status colour and falls back to raw fields
 * when display fields are missing.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

@Composable
fun DriverTripsTab(token: String) {
    // Stays null until the first successful fetch. A later failed fetch leaves the previous list
    // in place, but the error branch below hides it.
    var trips by remember { mutableStateOf<List<TripHistoryItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds only "all", "completed" or "cancelled", as set by the three pills.
    var statusFilter by remember { mutableStateOf("all") }
    // Exists only as an effect key, so incrementing it reruns the fetch with the same token.
    var reloadKey by remember { mutableStateOf(0) }
    // Starts true so the first frame shows the spinner instead of the empty-list message.
    var loading by remember { mutableStateOf(true) }

    // A change to either key cancels the running fetch and starts a new one.
    LaunchedEffect(token, reloadKey) {
        loading = true
        error = null
        try {
            val res = Repositories.trips.tripHistory(token)
            val body = res.body()
            // A non-success response or an empty body is treated the same way, giving the generic
            // retry message.
            if (res.isSuccessful && body != null) {
                trips = body
            } else {
                error = "دریافت تاریخچه ممکن نشد؛ دوباره تلاش کنید."
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation reaches the coroutine machinery rather than being reported
            // as a network error by the catch below.
            throw e
        } catch (e: Exception) {
            error = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
        } finally {
            // Also runs when the fetch is cancelled. A relaunched effect sets the flag back to
            // true on its first line.
            loading = false
        }
    }

    // "cancelled" takes every cancellation (cancelled_by_* included) and "no_driver" trips. Any
    // other filter value shows everything unfiltered.
    val filteredTrips = remember(trips, statusFilter) {
        when (statusFilter) {
            "completed" -> trips?.filter { it.status == "completed" }
            "cancelled" -> trips?.filter { isCancelledTrip(it.status) || it.status == "no_driver" }
            else -> trips
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
    ) {
        Text(
            "سفرها",
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp),
            color = PelnenexColors.driverText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(14.dp))

        // Status filter
        Row(
            Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TripFilterPill("همه", statusFilter == "all") { statusFilter = "all" }
            TripFilterPill("تکمیل شده", statusFilter == "completed") { statusFilter = "completed" }
            TripFilterPill("لغو شده", statusFilter == "cancelled") { statusFilter = "cancelled" }
        }

        Spacer(Modifier.height(14.dp))

        // Order matters: error wins over loading, and loading wins over an empty result. The
        // effect clears the error before loading, so a retry shows the spinner.
        when {
            error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The fallback is needed because a delegated `var` cannot be smart-cast after
                    // the null check above.
                    Text(error ?: "", color = PelnenexColors.driverDanger, fontSize = 14.sp)
                    // Disabled while a fetch is running so repeated taps don't keep restarting it.
                    TextButton(
                        onClick = { reloadKey++ },
                        enabled = !loading,
                    ) { Text("تلاش مجدد", fontWeight = FontWeight.Bold, color = PelnenexColors.driverPrimary) }
                }
            }
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PelnenexColors.driverPrimary)
            }
            // Covers a filter that matches nothing as well as an empty history; the wording
            // changes when `isCargoApp()` is true.
            filteredTrips.isNullOrEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    if (isCargoApp()) "سفارشی در این دسته نیست" else "سفری در این دسته نیست",
                    color = PelnenexColors.driverTextMuted, fontSize = 15.sp
                )
            }
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // `filteredTrips` is smart-cast to non-null here because `isNullOrEmpty` returned
                // false in the branch above.
                items(filteredTrips.size) { idx ->
                    val trip = filteredTrips[idx]
                    DriverTripHistoryCard(trip)
                }
            }
        }
    }
}

@Composable
private fun TripFilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // A percent-based corner of 50 rounds both ends fully. The selected pill is filled with the
    // primary colour, has white text and is raised slightly higher.
    Surface(
        modifier = Modifier.clickable { onClick() },
        shape = RoundedCornerShape(50),
        color = if (selected) PelnenexColors.driverPrimary else Color.White,
        shadowElevation = if (selected) 3.dp else 1.dp
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = if (selected) Color.White else PelnenexColors.driverTextMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Lays out one trip as a header row with the date and status, the trip code, optional origin and
 * destination lines, and a footer with the fare and payment method.
 */
@Composable
fun DriverTripHistoryCard(trip: TripHistoryItem) {
    // Cancellations get the danger colour. "no_driver" trips, though listed under the
    // cancelled filter, fall into the warning colour.
    val statusColor = when {
        trip.status == "completed" -> PelnenexColors.driverSuccess
        isCancelledTrip(trip.status) -> PelnenexColors.driverDanger
        else -> PelnenexColors.driverWarning
    }

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = PelnenexColors.driverCard,
        shadowElevation = 1.dp
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Prefers the server's ready-made date string and formats `requested_at` only when
                // that string is null.
                Text(
                    trip.requested_at_jalali ?: formatTripDateTime(trip.requested_at),
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 12.5.sp
                )
                // Falls back to the raw status code when no display text is sent.
                Text(
                    trip.status_display ?: trip.status,
                    color = statusColor,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(12.dp))

            // Trip code
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(PelnenexColors.driverPrimary)
                )
                Spacer(Modifier.width(10.dp))
                // Without a trip code the label stays as the bare word, with no trailing space.
                Text(
                    trip.trip_code?.let { "سفر $it" } ?: "سفر",
                    color = PelnenexColors.driverText,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(10.dp))

            // A null or blank address drops its line entirely rather than showing an empty label;
            // each line is cut to one row.
            trip.origin_address?.takeIf { it.isNotBlank() }?.let { origin ->
                Text(
                    "از: ${tripAddressLabel(origin)}",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            trip.dest_address?.takeIf { it.isNotBlank() }?.let { dest ->
                Text(
                    "به: ${tripAddressLabel(dest)}",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }

            Spacer(Modifier.height(10.dp))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fare text from `toMoney()` is followed by the currency unit.
                Text(
                    "${trip.fare.toMoney()} تومان",
                    color = PelnenexColors.driverText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Any value other than "wallet", including null, is shown as cash.
                Text(
                    if (trip.payment_method == "wallet") "کیف پول" else "نقدی",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * Returns an empty string for a null or blank input. Otherwise it returns the text before the
 * first "T", two spaces, then the first five characters after it. For example, "xTabcdefg" becomes
 * "x  abcde".
 */
private fun formatTripDateTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return try {
        // With no "T" present, both substring calls return the whole input, so it appears twice in
        // the result.
        val datePart = iso.substringBefore("T")
        val timePart = iso.substringAfter("T").take(5)
        "$datePart  $timePart"
    } catch (e: Exception) {
        iso
    }
}
