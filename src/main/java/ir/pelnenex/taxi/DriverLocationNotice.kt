/*
 * Reads whether device location is on and whether a location permission is granted, and keeps that
 * snapshot as Compose state that callers recompose on. rememberDriverLocationEnvironment rereads
 * it on provider or mode broadcasts, on every resume, once when its effect starts, and every
 * second while in the foreground. Broadcast, resume and start rereads always call onRefresh, but
 * polling calls it only when the snapshot changed. DriverLocationWarning is separate: it draws a
 * banner from a notice, and its button retries or opens system settings.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The title, message and action label are display text; action decides the button's effect.
 */
data class DriverLocationNotice(
    val title: String,
    val message: String,
    val actionLabel: String,
    val action: DriverLocationAction,
)

/**
 * Builds one snapshot from two independent checks; nothing is cached, so each call queries the
 * system again.
 */
fun readDriverLocationEnvironment(context: Context): DriverLocationEnvironment {
    /**
     * Any exception while getting or querying the location service counts as location off rather
     * than propagating.
     */
    val locationEnabled = runCatching {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        LocationManagerCompat.isLocationEnabled(locationManager)
    }.getOrDefault(false)
    /**
     * Either permission is enough: a driver with only coarse location granted gets permitted =
     * true.
     */
    val hasPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    return DriverLocationEnvironment(
        enabled = locationEnabled,
        permitted = hasPermission
    )
}

@Composable
fun rememberDriverLocationEnvironment(
    onRefresh: () -> Unit
): DriverLocationEnvironment {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The receiver, observer and polling loop read this wrapper, so they always call the newest
    // onRefresh without being re-registered when the caller passes a new lambda.
    val currentRefresh by rememberUpdatedState(onRefresh)
    // Read synchronously so the first frame already has a real value; a new context discards the
    // old state and reads again.
    var environment by remember(context) { mutableStateOf(readDriverLocationEnvironment(context)) }
    val isForeground = rememberForeground()

    DisposableEffect(context, lifecycleOwner) {
        fun refreshEnvironment() {
            // Unconditional refresh: onRefresh runs even when nothing changed.
            environment = readDriverLocationEnvironment(context)
            currentRefresh()
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                refreshEnvironment()
            }
        }
        val filter = IntentFilter().apply {
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Resume catches changes made while the app was in the background, such as returning from
        // the settings screens opened below.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshEnvironment()
            }
        }
        // If the owner is already resumed, the lifecycle replays ON_RESUME to the new observer, so
        // refresh can run here as well as on the next line.
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Covers changes between the initial remember and registration, and reports the starting
        // state to the caller once.
        refreshEnvironment()

        // Runs when context or lifecycleOwner changes or the composable leaves, so each effect run
        // removes exactly what it registered.
        onDispose {
            context.unregisterReceiver(receiver)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    // Poll once a second while the app is in the foreground
    LaunchedEffect(isForeground) {
        // The loop restarts whenever isForeground changes; when it is false the effect ends
        // without polling.
        while (isForeground && isActive) {
            val next = readDriverLocationEnvironment(context)
            // Data class equality compares both flags, so unchanged snapshots neither write state
            // nor call onRefresh.
            if (next != environment) {
                environment = next
                currentRefresh()
            }
            delay(1_000)
        }
    }

    // Returns the state-backed value, so a later write recomposes the caller.
    return environment
}

@Composable
fun DriverLocationWarning(
    notice: DriverLocationNotice?,
    onRetry: () -> Unit
) {
    // Without a notice nothing is composed and the banner takes no space.
    if (notice == null) return
    val context = LocalContext.current
    Surface(
        color = PelnenexColors.driverBg,
        tonalElevation = 2.dp
    ) {
        // statusBarsPadding keeps the banner's text below the system status bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Text(
                text = notice.title,
                color = PelnenexColors.driverDanger,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = notice.message,
                color = PelnenexColors.driverText,
                fontSize = 12.sp,
                lineHeight = 19.sp
            )
            TextButton(
                onClick = {
                    when (notice.action) {
                        // Retrying is left to the caller; the other two actions start system
                        // screens from the composition's context.
                        DriverLocationAction.RETRY -> onRetry()
                        DriverLocationAction.LOCATION_SETTINGS ->
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        // The package URI makes the settings screen open on this app's own detail
                        // page, where permissions can be granted.
                        DriverLocationAction.APP_PERMISSIONS ->
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null)
                                )
                            )
                    }
                },
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(
                    text = notice.actionLabel,
                    color = PelnenexColors.driverPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
