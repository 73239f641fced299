/*
 * Detects whether the device has usable internet and turns login failures into user-facing text.
 * isDeviceOffline reads the active network's capabilities. checkLoginConnectivity uses it to fail
 * before any request with OfflineLoginException. loginConnectionMessage treats that exception, or
 * a device that is still offline, as the offline case and passes it to loginFailureText with the
 * error. observeDeviceOffline wraps the default-network callback in a Flow of offline flags that
 * emits the current state first and drops repeated values.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

// No active network, or an active one without internet capability, counts as offline.
fun isDeviceOffline(context: Context): Boolean {
    return try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = manager.activeNetwork
        val capabilities = network?.let { manager.getNetworkCapabilities(it) }
        // If the network's capabilities come back null it counts as online; only a known network
        // that lacks the internet capability counts as offline.
        network == null ||
            (capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    } catch (_: SecurityException) {
        // Without permission to read network state the device also reads as online.
        false
    }
}

fun checkLoginConnectivity(context: Context) {
    if (isDeviceOffline(context)) throw OfflineLoginException()
}

fun loginConnectionMessage(context: Context, error: Throwable): String =
    loginFailureText(error is OfflineLoginException || isDeviceOffline(context), error)

/**
 * The offline flag is checked first, so it overrides the error type: a SocketTimeoutException
 * while offline still gets the offline message.
 */
fun loginFailureText(offline: Boolean, error: Throwable): String = when {
    offline -> "اینترنت گوشی قطع است. وای‌فای یا داده همراه را روشن کنید و دوباره تلاش کنید."
    error is SocketTimeoutException ->
        "پاسخ سرور دیر رسید. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید."
    error is SSLException ->
        "اتصال امن به سرور برقرار نشد. تاریخ و ساعت گوشی و اتصال اینترنت را بررسی کنید."
    else -> "ارتباط با سرور برقرار نشد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید."
}

fun observeDeviceOffline(context: Context): Flow<Boolean> = callbackFlow {
    val appContext = context.applicationContext
    val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trySend(isDeviceOffline(appContext))
        }

        override fun onLost(network: Network) {
            trySend(isDeviceOffline(appContext))
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            // Uses the capabilities passed in rather than querying the active network again.
            trySend(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        }
    }
    // registered records whether awaitClose must unregister; if registration fails, the flow still
    // emits the initial state below.
    val registered = try {
        manager?.registerDefaultNetworkCallback(callback)
        manager != null
    } catch (_: SecurityException) {
        false
    }

    // Sends the current state so collectors get a value before any callback fires.
    trySend(isDeviceOffline(appContext))
    awaitClose {
        // runCatching keeps a failing unregister from escaping when the flow closes.
        if (registered) runCatching { manager?.unregisterNetworkCallback(callback) }
    }
}.distinctUntilChanged()
