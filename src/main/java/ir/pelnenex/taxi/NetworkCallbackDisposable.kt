/*
 * Cleans up when a Compose disposable effect ends: it detaches a lifecycle observer and, if a
 * network callback was registered, unregisters it.
 */
package ir.pelnenex.taxi

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NetworkCallbackDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val connectionManager: ConnectivityManager,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The registered flag keeps dispose from unregistering a callback that was never
        // registered with the connectivity manager.
        if (registered) {
            // Unregistering may throw if the callback is already gone; the failure is ignored.
            runCatching { connectionManager.unregisterNetworkCallback(callback) }
        }
    }
}
