/*
 * Shows a full-screen end-of-trip screen where the passenger picks a one-to-five star rating and
 * an optional comment, then hands both to `onSubmit`. The caller runs the submission and reports
 * progress back through `loading` and `errorMessage`, which disable the inputs and show a spinner
 * or an error line. The screen holds three pieces of local state: the rating, the comment text,
 * and a flag that opens a nested full-width dialog with `PassengerTripDetail`. That dialog can
 * only open when both `trip` and `token` are present.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun PassengerRatingDialog(
    driverName: String?,
    trip: TripResponse? = null,
    token: String? = null,
    loading: Boolean,
    errorMessage: String?,
    onSubmit: (Int, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Keyed on `trip?.id`, so the detail flag resets to false whenever a different trip is passed
    // in. `rating` and `comment` below are not keyed, so they survive a change of trip while this
    // composable stays in composition.
    var showDetail by remember(trip?.id) { mutableStateOf(false) }
    // All three conditions must hold. If `token` turns null while the dialog is open, the dialog
    // disappears but `showDetail` stays true, so it reappears once a token is supplied again.
    if (showDetail && trip != null && token != null) {
        // `usePlatformDefaultWidth = false` lets the detail content span the screen width. A back
        // press or an outside tap clears the flag through `onDismissRequest`.
        Dialog(
            onDismissRequest = { showDetail = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The trailing lambda also clears the flag, giving the detail content a second way to
            // close the dialog.
            PassengerTripDetail(token, trip.id) { showDetail = false }
        }
    }
    // A value of 0 means no star has been chosen yet. The submit button stays disabled until this
    // is above 0.
    var rating by remember { mutableStateOf(0) }
    var comment by remember { mutableStateOf("") }
    // The system-bar and keyboard insets are applied before `verticalScroll`, so the scrolling
    // area stays clear of them. The 24dp padding comes after the scroll, so it belongs to the
    // scrolled content.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(PassengerDesign.soft),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = PassengerDesign.blue
                )
            }
            Spacer(Modifier.height(20.dp))
            Text("سفر به پایان رسید", color = PassengerDesign.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("از همراهی شما متشکریم", color = PassengerDesign.muted, fontSize = 14.sp)
            Spacer(Modifier.height(28.dp))
            // The fare card appears only when a trip is supplied. Within it, the distance and
            // duration lines are each omitted when their value is null.
            if (trip != null) {
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = PassengerDesign.radius,
                    color = PassengerDesign.soft
                ) {
                    Column(
                        Modifier.padding(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("هزینه سفر", color = PassengerDesign.muted, fontSize = 12.sp)
                        Text(
                            "${trip.fare.toMoney()} تومان",
                            color = PassengerDesign.ink,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold
                        )
                        trip.distance_km?.let {
                            Text("مسافت: $it کیلومتر", color = PassengerDesign.muted, fontSize = 12.sp)
                        }
                        trip.duration_min?.let {
                            Text("مدت تخمینی مسیر: $it دقیقه", color = PassengerDesign.muted, fontSize = 12.sp)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A star is filled when its index is at most `rating`. For example, with `rating =
                // 3`, stars 1 to 3 are filled and tinted `paxWarning`, while stars 4 and 5 show
                // outlines in the line colour. Tapping a star only sets the value to that index,
                // so the rating can never go back to 0.
                for (index in 1..5) {
                    Icon(
                        if (index <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
                        contentDescription = "$index ستاره",
                        modifier = Modifier
                            .size(40.dp)
                            .clickable(enabled = !loading) { rating = index },
                        tint = if (index <= rating) PelnenexColors.paxWarning else PassengerDesign.line
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = comment,
                onValueChange = { comment = it.take(300) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
                placeholder = { Text("نظر خود را بنویسید (اختیاری)") },
                maxLines = 4,
                minLines = 2
            )
            // The spacer sits inside `let`, so no gap is left when there is no error.
            errorMessage?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = PassengerDesign.red, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(20.dp))
            // The comment is passed exactly as typed, with no trimming, and may be empty.
            Button(
                onClick = { onSubmit(rating, comment) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = rating > 0 && !loading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.blue)
            ) {
                // While loading, the spinner replaces the label. Because the button is disabled at
                // the same time, repeated taps cannot call `onSubmit` again.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                } else {
                    Text("ثبت امتیاز", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Unlike the other controls, this button is not disabled while loading.
            if (trip != null && token != null) {
                TextButton(onClick = { showDetail = true }) {
                    Text("مشاهده جزئیات سفر", color = PassengerDesign.blue)
                }
            }
            Spacer(Modifier.height(10.dp))
            // `onDismiss` is wired in directly and is blocked while a submission is in progress.
            TextButton(onClick = onDismiss, enabled = !loading) {
                Text("ثبت بعداً", color = PassengerDesign.muted)
            }
        }
    }
}
