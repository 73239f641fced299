package ir.pelnenex.taxi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.launch

/**
 * Lists what a driver's phone needs for offers to arrive: internet, the server and the session,
 * a fresh location fix, notifications, the battery exemption and the maker's background limits.
 * Every check runs again on "check again" and whenever the network comes or goes.
 */
@Composable
fun AppHealthScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val refreshKey = remember { mutableIntStateOf(0) }
    val serverStatus = remember { mutableStateOf(HealthStatus.CHECKING) }
    val serverText = remember { mutableStateOf("در حال بررسی…") }
    val gpsStatus = remember { mutableStateOf(HealthStatus.CHECKING) }
    val gpsText = remember { mutableStateOf("در حال بررسی…") }
    val accountInfo = remember { mutableStateOf<DriverStatusResponse?>(null) }

    // Network changes re-run every check, so coming back online clears the warnings by itself.
    DisposableEffect(context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val callback = AppHealthNetworkCallback(Handler(Looper.getMainLooper()), refreshKey)
        val registered = manager != null && runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess
        onDispose { if (registered) runCatching { manager!!.unregisterNetworkCallback(callback) } }
    }

    LaunchedEffect(refreshKey.intValue) {
        serverStatus.value = HealthStatus.CHECKING
        gpsStatus.value = HealthStatus.CHECKING
        val session = SessionStore.loadToken(context).orEmpty()
        launch { checkServerStatus(session, context, serverStatus, serverText, accountInfo) }
        launch {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
            checkGpsFix(
                hasFineLocation = granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
                hasCoarseLocation = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION),
                locationEnabled = manager != null && LocationManagerCompat.isLocationEnabled(manager),
                correctedLocation = runCatching { DriverLocationStore.load(context, session) }.getOrNull(),
                gpsStatus = gpsStatus,
                gpsText = gpsText,
                context = context,
            )
        }
    }

    // The local checks are cheap, so they are read again on every recomposition.
    val items = healthItems(context, serverStatus, serverText, gpsStatus, gpsText, accountInfo)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .systemBarsPadding()
            .padding(horizontal = 18.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("سلامت اپ", color = PelnenexColors.driverText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onBack, content = ComposableSingletonsAppHealthActivity.backButtonContent)
        }
        items.forEach { HealthRow(it) }
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = { refreshKey.intValue += 1 },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
        ) { Text("بررسی دوباره") }
        Spacer(Modifier.height(24.dp))
    }
}

private fun granted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

private fun healthItems(
    context: Context,
    serverStatus: MutableState<HealthStatus>,
    serverText: MutableState<String>,
    gpsStatus: MutableState<HealthStatus>,
    gpsText: MutableState<String>,
    accountInfo: MutableState<DriverStatusResponse?>,
): List<HealthItem> {
    val offline = isDeviceOffline(context)
    val notifications = NotificationManagerCompat.from(context)
    // Before Android 13 notifications need no runtime permission.
    val notificationPermission = Build.VERSION.SDK_INT < 33 || granted(context, Manifest.permission.POST_NOTIFICATIONS)
    val channelsOn = notifications.notificationChannels.all { it.importance != android.app.NotificationManager.IMPORTANCE_NONE }
    val notificationsOk = notificationsHealthy(notificationPermission, notifications.areNotificationsEnabled(), channelsOn)
    val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    val batteryExempt = power?.isIgnoringBatteryOptimizations(context.packageName) == true
    val family = manufacturerHealthFamily(Build.MANUFACTURER)
    val account = accountInfo.value
    return listOfNotNull(
        HealthItem(
            "اینترنت",
            if (offline) "اینترنت گوشی قطع است؛ وای‌فای یا داده همراه را روشن کنید." else "اتصال اینترنت برقرار است.",
            if (offline) HealthStatus.WARNING else HealthStatus.OK,
        ),
        HealthItem("سرور و حساب", serverText.value, serverStatus.value),
        account?.let {
            HealthItem(
                "وضعیت راننده",
                // In the words of the driver's status gate; any other status awaits review there too.
                when (it.status) {
                    "approved" -> "حساب شما تأیید شده است."
                    "suspended" -> "حساب شما مسدود شده است."
                    "rejected" -> "درخواست ثبت‌نام تأیید نشد."
                    else -> "در انتظار بررسی مدارک."
                },
                if (it.status == "approved") HealthStatus.OK else HealthStatus.WARNING,
            )
        },
        HealthItem("موقعیت مکانی", gpsText.value, gpsStatus.value),
        HealthItem(
            "اعلان‌ها",
            if (notificationsOk) "اعلان‌های برنامه فعال است." else "اعلان‌ها خاموش است؛ پیشنهاد سفر بی‌صدا می‌ماند.",
            if (notificationsOk) HealthStatus.OK else HealthStatus.WARNING,
            actionLabel = if (notificationsOk) null else "تنظیمات اعلان",
            action = {
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
        ),
        HealthItem(
            "بهینه‌سازی باتری",
            if (batteryExempt) "محدودیت باتری برای برنامه برداشته شده است."
            else "سیستم ممکن است برنامه را در پس‌زمینه ببندد؛ محدودیت باتری را بردارید.",
            if (batteryExempt) HealthStatus.OK else HealthStatus.WARNING,
            actionLabel = if (batteryExempt) null else "باز کردن تنظیمات",
            action = { context.openDriverBatterySettings() },
        ),
        HealthItem(
            "تنظیمات سازنده گوشی",
            if (family == null) "تنظیم ویژه‌ای برای این گوشی لازم نیست."
            else "در گوشی‌های $family اجرای خودکار و فعالیت پس‌زمینه برنامه را در تنظیمات گوشی مجاز کنید.",
            if (family == null) HealthStatus.OK else HealthStatus.INFO,
        ),
    )
}

@Composable
private fun HealthRow(item: HealthItem) {
    val (color, label) = when (item.status) {
        HealthStatus.OK -> PelnenexColors.driverSuccess to "سالم"
        HealthStatus.WARNING -> PelnenexColors.driverDanger to "نیاز به توجه"
        HealthStatus.CHECKING -> PelnenexColors.driverTextMuted to "در حال بررسی"
        HealthStatus.INFO -> PelnenexColors.driverWarning to "راهنما"
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(16.dp),
        color = PelnenexColors.driverCard,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.size(10.dp).background(color, CircleShape))
                Spacer(Modifier.size(8.dp))
                Text(item.title, color = PelnenexColors.driverText, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(label, color = color, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text(item.why, color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
            if (item.actionLabel != null && item.action != null) {
                TextButton(onClick = item.action) { Text(item.actionLabel) }
            }
        }
    }
}
