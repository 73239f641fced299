/*
 * Exposes foreground visibility to Compose. The state starts from the lifecycle's current state,
 * and an observer keeps it updated until the composition leaves or the owner changes. Callers
 * recompose when the screen moves between foreground and background.
 */
package ir.pelnenex.taxi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Whether the current lifecycle owner is at least STARTED, re-evaluated on
 * every lifecycle event.
 */
@Composable
fun rememberForeground(): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets fresh state seeded from its own lifecycle.
    val foreground = remember(lifecycleOwner) {
        mutableStateOf(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value =
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops a disposed composition from writing to stale state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return foreground.value
}
