/*
 * Starts the app. MainActivity sets up osmdroid tile caching, the trips notification channel and
 * the notification permission, then shows PelnenexApp. PelnenexApp keeps the session token and
 * role loaded from SessionStore. With no token it shows LoginScreen; otherwise it shows a driver
 * or passenger shell themed by role. Invalid-token events and the shells' logout callbacks both go
 * through logout, which notifies the server, stops the driver service and clears notifications,
 * pending FCM sync and stored session before nulling the state.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.pelnenex.taxi.ui.theme.typography
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val osmConfig = Configuration.getInstance()
        // Preferences are loaded first so the assignments below override whatever they supply.
        osmConfig.load(applicationContext, applicationContext.getSharedPreferences("osmdroid", MODE_PRIVATE))
        osmConfig.userAgentValue = packageName
        osmConfig.osmdroidBasePath = File(applicationContext.cacheDir, "osmdroid")
        osmConfig.osmdroidTileCache = File(osmConfig.osmdroidBasePath, "tiles")
        // The disk tile cache is capped at 200 MiB (209,715,200 bytes); once over it, osmdroid
        // trims the cache back to 150 MiB.
        osmConfig.tileFileSystemCacheMaxBytes = 200L * 1024L * 1024L
        osmConfig.tileFileSystemCacheTrimBytes = 150L * 1024L * 1024L
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8 (O); notifications posted to the
        // pelnenex_trips id land in this high-importance channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "pelnenex_trips",
                "سفرها",
                NotificationManager.IMPORTANCE_HIGH,
            )
            manager.createNotificationChannel(channel)
        }
        // Notification permission is a runtime permission only from Android 13 (TIRAMISU); 1001 is
        // the request code returned with the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
        enableEdgeToEdge()
        setContent { PelnenexApp() }
    }
}

@Composable
fun PelnenexApp() {
    val context = LocalContext.current
    // remember reads storage once per composition; after that, login and logout change the session
    // only through these states.
    val token = remember { mutableStateOf(SessionStore.loadToken(context)) }
    val role = remember { mutableStateOf(SessionStore.loadRole(context)) }
    var showSplash by remember { mutableStateOf(false) }

    if (showSplash) {
        SplashScreen { showSplash = false }
        return
    }

    // When a token is reported as invalid, log out only if it is the
    // current session token; reports about any other token are ignored.
    LaunchedEffect(token.value) {
        SessionEvents.invalidToken.collect { invalidToken ->
            if (invalidToken != null && invalidToken == token.value?.removePrefix("Token ")?.trim()) {
                logout(context, token, role)
            }
        }
    }

    // Scope every ViewModel to the active session token, so a different
    // account gets its own ViewModels.
    val rootOwner = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // SessionViewModels lives in the activity-level owner, so it outlives token changes while
    // forSession supplies the per-token store owner.
    val sessionViewModels: SessionViewModels = viewModel(viewModelStoreOwner = rootOwner)
    val sessionOwner = sessionViewModels.forSession(token.value)

    CompositionLocalProvider(
        androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner provides sessionOwner,
    ) {
        if (token.value == null) {
            LoginScreen { newToken, newRole, firstName ->
                // Clear any invalid-token event left over from an earlier session.
                SessionEvents.reset()
                // Saved before the state changes, so a restarted app loads the same session.
                SessionStore.save(context, newToken, newRole, firstName)
                // Setting the token recomposes into the home branch under the new session's
                // ViewModel owner.
                token.value = newToken
                role.value = newRole
            }
        } else {
            // The role chosen at login picks the app; a session stored without one is a driver's.
            val isDriver = role.value != "passenger"
            MaterialTheme(colorScheme = pelnenexColorScheme(isDriver), typography = typography) {
                if (isDriver) {
                    // Both shells receive the token with a "Token " prefix, while the stored and
                    // state value stays bare.
                    DriverHomeScreen(token = "Token ${token.value}", onLogout = { logout(context, token, role) })
                } else {
                    PassengerAppShell(token = "Token ${token.value}", onLogout = { logout(context, token, role) })
                }
            }
        }
    }
}

/**
 * Shared by the invalid-token handler and both shells' logout callbacks; local cleanup does not
 * wait for the server call.
 */
private fun logout(context: android.content.Context, token: MutableState<String?>, role: MutableState<String?>) {
    // Tell the server about the logout before local storage is cleared.
    val currentToken = token.value
    if (currentToken != null) {
        // The unscoped IO coroutine lets the request finish after this UI is gone, and
        // currentToken is captured before the state is nulled. Any failure is ignored, so local
        // logout always proceeds.
        CoroutineScope(Dispatchers.IO).launch {
            try { Repositories.session.logout("Token $currentToken") } catch (_: Exception) {}
        }
    }
    // Stop the driver's online foreground service.
    context.stopService(Intent(context, DriverOnlineService::class.java))

    // Dismiss any notifications still showing.
    val notificationManager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
    // If no NotificationManager is available, the cast yields null and cancelling is skipped.
    notificationManager?.cancelAll()

    // Drop any pending FCM-token sync; this must run before SessionStore.clear().
    FcmTokenSync.clearPending(context)

    SessionStore.clear(context)
    // Nulling the token switches the UI to LoginScreen and to a fresh ViewModel owner, and the
    // role is reset with it.
    token.value = null
    role.value = null
}
