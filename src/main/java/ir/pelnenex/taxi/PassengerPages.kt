/*
 * Two simple pages of the passenger app, each a header with a back action over a padded column.
 * The support page explains how to follow up a trip and links to the trips list. The settings page
 * links to the profile, opens the system notification settings for this app and shows the app
 * version.
 */
package ir.pelnenex.taxi

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Where to turn with a problem; a trip is followed up by its code from the trips list. */
@Composable
fun PassengerSupportPage(onBack: () -> Unit, onOpenTrips: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("پشتیبانی", onBack = onBack)
        Column(Modifier.padding(20.dp)) {
            Text(
                "برای پیگیری یک سفر، آن را از فهرست سفرها باز کنید و کد سفر را به دفتر تاکسی اعلام کنید.",
                color = PassengerDesign.ink,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            PaxNotice("اشیای جامانده و اعتراض به کرایه نیز با کد سفر پیگیری می‌شوند.")
            Spacer(Modifier.height(20.dp))
            // This button hands off to the trips list, where the trip code can be found.
            PaxButton("سفرهای من", onOpenTrips)
        }
    }
}

/** App settings: the account, system notification settings and the app version. */
@Composable
fun PassengerSettingsPage(onBack: () -> Unit, onOpenProfile: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("تنظیمات", onBack = onBack)
        Column(Modifier.padding(20.dp)) {
            PaxSecondary("حساب کاربری", onOpenProfile)
            Spacer(Modifier.height(8.dp))
            // Opens the system notification settings for this package. The new-task flag lets it
            // start from this context, and runCatching ignores the case where no activity handles
            // the intent.
            PaxSecondary("اعلان‌ها", {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
            })
            Spacer(Modifier.height(20.dp))
            // The version name comes from the build configuration.
            Text("نسخه ${BuildConfig.VERSION_NAME}", color = PassengerDesign.muted, fontSize = 12.sp)
        }
    }
}
