/*
 * Provides the passenger screens' Compose building blocks and turns failures into messages users
 * can read. PassengerDesign holds the colors and corner shape that the components read. PaxButton,
 * PaxSecondary, PaxNotice, PaxHeader and PaxAddress are small primitives, and PaxState,
 * PaxLogoutSheet and PaxCancelScreen put them together into larger screens. PaxCancelScreen draws
 * its map through PaxTripMap, which builds MapPoint pins and a road route from a TripResponse's
 * nullable coordinates, or shows a notice when coordinates are missing. The two functions at the
 * end turn an HTTP status code or a caught exception into Persian text for display.
 */
package ir.pelnenex.taxi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

/**
 * Holds the shared palette and corner shape, so buttons and cards across these screens keep the
 * same look.
 */
internal object PassengerDesign {
    val blue = Color(0xFF2850D5)
    val ink = Color(0xFF142236)
    val muted = Color(0xFF778190)
    val line = Color(0xFFE6EAF0)
    val soft = Color(0xFFF1F4FC)
    val red = Color(0xFFC94751)
    /**
     * Used by both PaxButton and PaxSecondary, so primary and secondary buttons have matching 16dp
     * corners.
     */
    val radius = RoundedCornerShape(16.dp)
}

@Composable
fun PaxHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
) {
    // The title takes the leftover width through weight(1f), which pushes the optional action to
    // the far end of the row.
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().heightIn(min = 60.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack, the icon is left out and the title starts right at the 16dp padding.
        if (onBack != null) IconButton(onClick = onBack) {
            Icon(
                Icons.Filled.KeyboardArrowRight,
                "بازگشت",
                tint = PassengerDesign.ink,
                modifier = Modifier.size(28.dp),
            )
        }
        Text(title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 20.sp, color = PassengerDesign.ink)
        action?.invoke()
    }
}

@Composable
fun PaxButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    danger: Boolean = false,
) {
    // Combining enabled with !loading ignores repeated taps while a request is running, even if
    // the caller still passes enabled = true.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        shape = PassengerDesign.radius,
        colors = ButtonDefaults.buttonColors(containerColor = if (danger) PassengerDesign.red else PassengerDesign.blue),
    ) {
        // While loading, the spinner replaces the label. The button keeps its 52dp minimum height, so
        // the layout does not jump.
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) else Text(label, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    }
}

@Composable
fun PaxSecondary(label: String, onClick: () -> Unit, enabled: Boolean = true) { OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = PassengerDesign.radius, border = BorderStroke(1.dp, PassengerDesign.line), colors = ButtonDefaults.outlinedButtonColors(contentColor = PassengerDesign.blue)) { Text(label) } }

@Composable
fun PaxNotice(text: String, error: Boolean = false) {
    // The error flag changes both the background tint and the text color, so an error notice
    // differs from an info notice in two ways.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = if (error) Color(0xFFFFF1F2) else PassengerDesign.soft) {
        Text(text, Modifier.padding(12.dp), color = if (error) PassengerDesign.red else PassengerDesign.muted, fontSize = 12.sp, lineHeight = 20.sp)
    }
}

@Composable
fun PaxState(title: String, description: String, onRetry: (() -> Unit)? = null) {
    // Shows an empty or failed state as a centered title and description.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = PassengerDesign.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(8.dp))
        Text(description, color = PassengerDesign.muted, fontSize = 13.sp)
        // The retry button appears only when a callback is given, so a state that cannot be
        // retried shows text only.
        if (onRetry != null) {
            Spacer(Modifier.height(20.dp))
            PaxButton("تلاش مجدد", onRetry)
        }
    }
}

// Destination pins are rounded squares in near-black, origin pins are blue circles.
@Composable
fun PaxMarker(destination: Boolean) {
    // A 16dp head with a centered 6dp white dot sits over a 2dp by 5dp stem in the same color, so
    // the stem's bottom marks the point.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(Modifier.size(16.dp), shape = if (destination) RoundedCornerShape(4.dp) else CircleShape, color = if (destination) Color(0xFF111111) else PassengerDesign.blue) {
            Box(contentAlignment = Alignment.Center) {
                Surface(Modifier.size(6.dp), shape = if (destination) RoundedCornerShape(1.dp) else CircleShape, color = Color.White) {}
            }
        }
        Box(Modifier.width(2.dp).height(5.dp).background(if (destination) Color.Black else PassengerDesign.blue))
    }
}

@Composable
fun PaxAddress(
    destination: Boolean,
    label: String,
    address: String?,
    onEdit: (() -> Unit)? = null,
) {
    // The 64dp minimum height keeps origin and destination rows the same height when one address
    // fits on a single line.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PaxMarker(destination)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = PassengerDesign.muted, fontSize = 11.sp)
            Spacer(Modifier.height(4.dp))
            // Addresses longer than two lines are cut with an ellipsis rather than making the row
            // taller.
            Text(
                tripAddressLabel(address),
                color = PassengerDesign.ink,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (onEdit != null) {
            // The touch target is 48dp even though the icon is only 19dp. The content description
            // joins "edit" with the row's label, so each edit button reads differently to screen
            // readers.
            IconButton(onClick = onEdit, modifier = Modifier.size(48.dp)) {
                Icon(
                    Icons.Filled.Edit,
                    "ویرایش $label",
                    tint = PassengerDesign.blue,
                    modifier = Modifier.size(19.dp),
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaxLogoutSheet(onDismiss: () -> Unit, onConfirm: () -> Unit, closeApp: Boolean = false) {
    // Dismissing the sheet by gesture or by tapping outside calls onDismiss, the same callback as
    // the cancel button.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // closeApp switches the title, the explanation and the confirm label together, so one
            // sheet serves both closing the app and logging out.
            Text(
                if (closeApp) "بستن برنامه؟" else "خروج از حساب؟",
                color = PassengerDesign.ink,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                if (closeApp) "سفر فعال شما در سرور باقی می‌ماند."
                else "برای استفاده دوباره باید با شماره همراه وارد شوید. حساب و سفرهای شما حذف نمی‌شوند.",
                color = PassengerDesign.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(24.dp))
            // The confirm action uses the danger color, and the plain cancel uses the outlined
            // secondary style.
            PaxButton(
                if (closeApp) "بستن برنامه" else "خروج از حساب",
                onConfirm,
                danger = true,
            )
            Spacer(Modifier.height(8.dp))
            PaxSecondary("انصراف", onDismiss)
        }
    }
}

@Composable
fun PaxCancelScreen(
    trip: TripResponse,
    token: String,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Leaving the screen is blocked while the cancel request is in flight.
    Dialog(
        onDismissRequest = { if (!loading) onBack() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // This is one of four guards tied to loading. It works with the ignored dismiss request,
        // the hidden header back arrow and the disabled secondary button, so no route leaves the
        // screen mid-request.
        BackHandler(enabled = !loading) { onBack() }
        Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
            PaxHeader(
                "لغو سفر",
                onBack = if (loading) null else onBack,
            )
            // The map gets a fixed 150dp height, so the scrolling area below gets the rest of the
            // screen.
            PaxTripMap(
                token,
                trip,
                Modifier.fillMaxWidth().height(150.dp),
            )
            // Only this middle column scrolls. weight(1f) keeps the confirm and back buttons fixed
            // at the bottom however long the addresses or the error text get.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "از لغو این درخواست مطمئن هستید؟",
                    color = PassengerDesign.ink,
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
                Spacer(Modifier.height(16.dp))
                PaxAddress(destination = false, label = "مبدأ", address = trip.origin_address)
                PaxAddress(destination = true, label = "مقصد", address = trip.dest_address)
                Spacer(Modifier.height(20.dp))
                PaxNotice(
                    "پس از تأیید، درخواست لغو برای همین سفر به سرور ارسال می‌شود. نتیجه تا دریافت پاسخ قطعی نمایش داده نمی‌شود.",
                )
                // A failed cancel shows its message as a red notice below the info notice, and the
                // buttons stay usable so the user can try again.
                if (error != null) {
                    Spacer(Modifier.height(12.dp))
                    PaxNotice(error, error = true)
                }
            }
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
                // While loading, the confirm button shows a spinner and is disabled.
                PaxButton(
                    "تأیید لغو سفر",
                    onConfirm,
                    loading = loading,
                    danger = true,
                )
                Spacer(Modifier.height(8.dp))
                PaxSecondary("بازگشت به سفر", onBack, enabled = !loading)
            }
        }
    }
}

@Composable
fun PaxTripMap(token: String, trip: TripResponse, modifier: Modifier) {
    // A pin is built only when both its latitude and its longitude are non-null. A trip with only
    // one of the two gets no origin pin.
    val origin = trip.origin_lat?.let { lat ->
        trip.origin_lng?.let { lng -> MapPoint(lat, lng, "مبدأ", PinKind.ORIGIN) }
    }
    val dest = trip.dest_lat?.let { lat ->
        trip.dest_lng?.let { lng -> MapPoint(lat, lng, "مقصد", PinKind.DEST) }
    }
    // The map is drawn only when both pins exist. A trip missing any of the four coordinates shows
    // the notice instead.
    if (origin != null && dest != null) {
        // The key string includes the trip id, so different trips pass different keys.
        val route = rememberRoadRoute(token, origin, dest, "receipt:${trip.id}")
        // fitKey combines the trip id with the hash of the route points, so its value changes when
        // the route's point list changes. fitPoints still holds only the two pins, not the route.
        PelnenexMap(
            modifier = modifier,
            center = origin,
            markers = listOf(origin, dest),
            fitKey = trip.id + route.points.hashCode(),
            fitPoints = listOf(origin, dest),
            routePoints = route.points,
            routeColor = PassengerDesign.blue,
        )
    } else {
        PaxNotice("مختصات این سفر برای نمایش نقشه موجود نیست.")
    }
}

/**
 * Maps an HTTP status to a message. 401, 403, 404 and 429 get their own text, and the code is
 * added in parentheses so users can report it. For example, 503 falls in the 500 to 599 range and
 * gets the server-trouble text ending in "(503)", while 418 gets the generic text ending in
 * "(418)".
 */
fun passengerDataHttpError(code: Int) = when (code) {
    401 -> "نشست ورود معتبر نیست؛ دوباره وارد حساب شوید. (401)"
    403 -> "سرور دسترسی این حساب به اطلاعات دفتر را نپذیرفت. (403)"
    404 -> "مسیر دریافت اطلاعات روی سرور پیدا نشد. (404)"
    429 -> "تعداد درخواست‌ها زیاد است؛ کمی بعد دوباره تلاش کنید. (429)"
    in 500..599 -> "سرور در دریافت اطلاعات مشکل دارد؛ دوباره تلاش کنید. ($code)"
    else -> "اطلاعات قابل دریافت نیست؛ دوباره تلاش کنید. ($code)"
}

/**
 * The order of branches matters. SocketTimeoutException and SSLException are both IOException
 * subclasses, so they must be checked before IOException or they would get the general connection
 * message. OfflineLoginException extends IOException, so it gets that connection message.
 * JsonParseException, IllegalStateException and NullPointerException all count as a response whose
 * shape the app cannot read. Any other exception gets the generic incomplete-data text.
 */
fun passengerDataException(error: Exception) = when (error) {
    is SocketTimeoutException -> "پاسخ سرور دیر رسید؛ دوباره تلاش کنید."
    is JsonParseException, is IllegalStateException, is NullPointerException -> "پاسخ سرور با قالب اطلاعات اپ سازگار نیست."
    is SSLException -> "اتصال امن به سرور برقرار نشد."
    is IOException -> "ارتباط با سرور برقرار نشد؛ اینترنت را بررسی کنید."
    else -> "دریافت اطلاعات کامل نشد؛ دوباره تلاش کنید."
}
