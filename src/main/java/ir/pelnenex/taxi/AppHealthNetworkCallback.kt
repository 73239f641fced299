/*
 * Adds one to a Compose int state on the handler's thread whenever a network becomes available or
 * is lost, so anything keyed on that number runs again.
 */
package ir.pelnenex.taxi

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import androidx.compose.runtime.MutableIntState

internal class AppHealthNetworkCallback(
    private val handler: Handler,
    private val refreshKey: MutableIntState,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        handler.post { refreshKey.intValue += 1 }
    }

    override fun onLost(network: Network) {
        handler.post { refreshKey.intValue += 1 }
    }
}
