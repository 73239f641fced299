/*
 * Renders a full-screen, centered notice for when the driver app has lost its connection, plus a
 * retry button that hands control back to the caller through onRetry. The caller owns all state:
 * deviceOffline, detail and loading are read on each recomposition and nothing is stored here, so
 * the screen changes only when the caller passes new values. While loading is true the button is
 * disabled and shows a spinner, so repeated taps cannot fire onRetry again until the caller clears
 * loading.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen connection-lost state. deviceOffline picks both the icon and the wording: device
 * connectivity when true, server reachability when false.
 */
@Composable
internal fun DriverConnectionScreen(
    deviceOffline: Boolean,
    detail: String?,
    loading: Boolean,
    onRetry: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = PelnenexColors.driverBg) {
        // safeDrawingPadding is applied before padding(28.dp), so the 28 dp margin is added inside
        // the system bar and cutout insets rather than overlapping them.
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 112 dp circle holding a 48 dp icon leaves a 32 dp tinted ring on every side.
            Box(
                modifier = Modifier.size(112.dp).background(PelnenexColors.driverPrimaryTint, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The null content description marks the icon as decorative, and the title text
                // below carries the same distinction for accessibility services.
                Icon(if (deviceOffline) Icons.Filled.WifiOff else Icons.Filled.CloudOff, null, Modifier.size(48.dp), tint = PelnenexColors.driverPrimary)
            }
            Spacer(Modifier.height(28.dp))
            Text(
                if (deviceOffline) "اتصال اینترنت قطع شده" else "ارتباط با سرور برقرار نیست",
                color = PelnenexColors.driverText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                if (deviceOffline) {
                    "وای‌فای یا اینترنت همراه را بررسی کنید. بعد از وصل‌شدن، دوباره ارتباط را بررسی می‌کنیم."
                } else {
                    // The detail text is shown only when deviceOffline is false, so it is ignored while
                    // the device itself has no connection; a null detail falls back to the generic
                    // no-response message.
                    detail ?: "پاسخی از سرور دریافت نشد. کمی صبر کنید و دوباره تلاش کنید."
                },
                color = PelnenexColors.driverTextMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
            Spacer(Modifier.height(16.dp))
            // This notice does not depend on deviceOffline, so it appears in both states.
            Text(
                "سفر فعال شما با قطع ارتباط لغو نمی‌شود. پیش از ادامه، وضعیت سفر از سرور بررسی می‌شود.",
                color = PelnenexColors.driverTextMuted,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            Spacer(Modifier.height(28.dp))
            // heightIn sets only a minimum of 54 dp, so the button can grow taller with large font
            // scales or a wrapped label but never shrinks below that height.
            Button(
                onClick = onRetry,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = PelnenexColors.driverPrimary,
                ),
            ) {
                // The spinner and the refresh icon are both 20 dp, so switching between them does
                // not shift the label sideways.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Refresh, null, Modifier.size(20.dp))
                }
                // This 8 dp gap sits between the icon or spinner and the label in both states.
                Spacer(Modifier.width(8.dp))
                // The label switches on the same loading flag as the icon, so the disabled button
                // names the check in progress instead of offering a retry.
                Text(if (loading) "در حال بررسی ارتباط…" else "تلاش مجدد", fontWeight = FontWeight.Bold)
            }
        }
    }
}
