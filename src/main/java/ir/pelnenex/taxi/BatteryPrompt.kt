package ir.pelnenex.taxi

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection

/**
 * Asks the driver to exempt the app from battery optimization. Shown while online and in the
 * foreground, only when not already exempt and not snoozed; the snooze is kept in SharedPreferences.
 */
@Composable
fun BatteryOptimizationPrompt(isOnline: Boolean) {
    val context = LocalContext.current
    val foreground = rememberForeground()
    var showPrompt by remember { mutableStateOf(false) }

    // This re-runs whenever isOnline or foreground changes, so coming back from the settings
    // screen re-checks the exemption and the snooze.
    LaunchedEffect(isOnline, foreground) {
        showPrompt = isOnline && foreground && context.shouldPromptBattery()
    }

    // Both buttons snooze before anything else, so returning from settings without granting the
    // exemption does not re-ask for three days.
    if (showPrompt) {
        BatteryPromptDialog(
            onLater = {
                showPrompt = false
                context.snoozeBatteryPrompt()
            },
            onSettings = {
                showPrompt = false
                context.snoozeBatteryPrompt()
                context.openDriverBatterySettings()
            },
        )
    }
}

@Composable
fun BatteryPromptDialog(onLater: () -> Unit, onSettings: () -> Unit) {
    // The dialog is laid out right-to-left for the Persian text.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Dismissing outside the dialog goes through onLater and snoozes too.
        AlertDialog(
            onDismissRequest = onLater,
            icon = { Icon(Icons.Filled.BatteryAlert, contentDescription = null) },
            title = {
                Text("جلوگیری از قطع پیشنهاد", fontWeight = FontWeight.ExtraBold)
            },
            text = {
                Text(
                    text = "برای اینکه پیشنهاد سفر به دست شما برسد، برنامهٔ «تاکسی آنلاین» باید در پس‌زمینه زنده بماند.\n\n" +
                        "در بعضی گوشی‌ها (Xiaomi، Huawei، Samsung…) سیستم برای حفظ باتری، برنامه‌های پس‌زمینه را می‌بندد و دیگر پیشنهادی دریافت نمی‌کنید. " +
                        "لطفاً در صفحهٔ بعد، محدودیت باتری این برنامه را بردارید تا سیستم آن را متوقف نکند — در غیر این صورت برخی پیشنهادها از دست می‌روند.",
                    textAlign = TextAlign.Justify,
                )
            },
            confirmButton = {
                Button(onClick = onSettings) { Text("باز کردن تنظیمات") }
            },
            dismissButton = {
                TextButton(onClick = onLater) { Text("بعداً") }
            },
        )
    }
}

private const val PREFS = "pelnenex_battery_prompt"
private const val KEY_SNOOZED_UNTIL = "snoozed_until"
private const val SNOOZE_DAYS = 3L
/**
 * The 3L keeps the arithmetic in Long: 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms.
 */
const val BATTERY_SNOOZE_MS = SNOOZE_DAYS * 24 * 60 * 60 * 1000

private fun Context.shouldPromptBattery(): Boolean {
    // Without a PowerManager the prompt never shows.
    val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
    val exempt = pm.isIgnoringBatteryOptimizations(packageName)
    // A missing key reads as 0, so a prompt that was never snoozed is due at once.
    val until = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SNOOZED_UNTIL, 0)
    return batteryPromptDue(exempt, until, System.currentTimeMillis())
}

/** Don't re-ask for [BATTERY_SNOOZE_MS]. */
private fun Context.snoozeBatteryPrompt() {
    // The stored value is an absolute wall-clock deadline, so a change to the device clock moves
    // it.
    getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putLong(KEY_SNOOZED_UNTIL, System.currentTimeMillis() + BATTERY_SNOOZE_MS)
        .apply()
}

/**
 * Pure decision: prompt only when NOT exempt and the snooze window has passed.
 */
internal fun batteryPromptDue(exempt: Boolean, until: Long, now: Long): Boolean =
    !exempt && now >= until

/**
 * Opens the settings screen where the user can exempt the app from battery optimization.
 * Tries, in order:
 *  1. `ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS` — the direct on-device dialog.
 *  2. `ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS` — the system list.
 *  3. This app's own details screen.
 * Each attempt is independently guarded so a failing start can't crash us.
 */
fun Context.openDriverBatterySettings() {
    // The request and details screens need this app's package URI; the list screen takes none.
    val candidates = listOf(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName")),
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName"),
        ),
    )

    // The first intent that starts wins, so the order is most direct first; runCatching turns any
    // throw from startActivity into a move to the next candidate.
    for (intent in candidates) {
        val started = runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
            // application context.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        if (started) return
    }

    // Every intent failed — tell the user via a Toast instead of a silent no-op.
    Toast.makeText(
        this,
        "تنظیمات باتری را از صفحه اطلاعات برنامه باز کنید.",
        Toast.LENGTH_LONG,
    ).show()
}
