/*
 * Undoes the map refresh wiring when a Compose effect is disposed.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Unregisters the map refresh receiver and removes its lifecycle observer on disposal. */
class PassengerHomeTabReceiverDisposable(
    private val context: Context,
    private val receiver: PassengerHomeTabRefreshReceiver,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Throws IllegalArgumentException if this receiver is not currently registered on the
        // context, so dispose must run once per registration.
        context.unregisterReceiver(receiver)
        owner.lifecycle.removeObserver(observer)
    }
}
