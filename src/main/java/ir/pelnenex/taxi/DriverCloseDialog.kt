/*
 * Shows a modal card asking whether to close the app, with a message chosen by isOnline. The
 * dialog holds no state, so it stays up for as long as the caller keeps composing it. Back
 * presses, taps outside and the filled button all call onDismiss, and only the outlined button
 * calls onClose. The caller therefore decides what each outcome means and must stop showing the
 * dialog after either callback.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

@Composable
fun DriverCloseDialog(
    isOnline: Boolean,
    onDismiss: () -> Unit,
    onClose: () -> Unit
) {
    // The palette is local to this dialog. Ink is reused for the title and for the content of both
    // buttons, so all the dark text matches.
    val ink = Color(0xFF172534)
    val amber = Color(0xFFE5AB32)
    val bodyText = Color(0xFF647180)
    val gold = Color(0xFF9D6C0E)

    // The Dialog raises onDismissRequest on a back press or a tap outside the card, and these are
    // treated exactly like the filled button.
    Dialog(onDismissRequest = onDismiss) {
        // fillMaxWidth followed by widthIn(max = 380.dp) lets the card fill narrow windows but
        // caps it at 380dp on wider ones.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 380.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp
        ) {
            // spacedBy(16.dp) puts the same gap between the icon, title, message and buttons, so
            // no child needs its own padding.
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(Color(0xFFFFF5DF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // A null contentDescription marks the icon as decorative, and the title text
                    // carries the meaning for accessibility.
                    Icon(
                        imageVector = Icons.Default.PowerSettingsNew,
                        contentDescription = null,
                        tint = gold,
                        modifier = Modifier.size(26.dp)
                    )
                }
                Text(
                    text = "بستن برنامه؟",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = ink
                )
                // When isOnline is true, the message warns that activity stays on after closing
                // and must be switched off first to stop receiving trips. Otherwise it is a plain
                // confirmation.
                Text(
                    text = if (isOnline) {
                        "فعالیت شما همچنان روشن می‌ماند. برای توقف دریافت سفر، ابتدا فعالیت را خاموش کنید."
                    } else {
                        "می‌خواهید برنامه را ببندید؟ هر زمان می‌توانید برگردید."
                    },
                    color = bodyText,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                // The prominent button only dismisses through onDismiss and does not close the
                // app. heightIn(min = 50.dp) keeps the touch target at least 50dp tall while
                // letting it grow for large fonts.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = amber,
                        contentColor = ink
                    )
                ) {
                    Text(
                        text = "بستن منو",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // This secondary outlined button is the only path to onClose.
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = ink
                    )
                ) {
                    Text(
                        text = "بستن برنامه",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
