/*
 * Unregisters a lifecycle observer from its owner when the disposable effect that returned this is
 * disposed.
 */
package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveObserverOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removal goes by observer instance, so it must be the one that was added.
        owner.lifecycle.removeObserver(observer)
    }
}
