@file:JvmName("DriverOfferVisibilityKt")

package ir.pelnenex.taxi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun ObserveDriverOfferVisibility(offerIds: Set<Int>) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Lets the observer read the latest ids without restarting the DisposableEffect when they
    // change.
    val currentOfferIds = rememberUpdatedState(offerIds)
    DisposableEffect(lifecycleOwner, context) {
        fun updateVisibility() {
            DriverOfferVisibility.update(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                currentOfferIds.value,
            )
            // Clears the notification once any listed offer would be suppressed; an empty set
            // never clears it.
            if (!currentOfferIds.value.any { DriverOfferVisibility.suppress(context, it) }) return
            DriverOfferVisibility.clearOfferNotification(context)
        }
        val observer = LifecycleEventObserver { _, _ -> updateVisibility() }
        lifecycleOwner.lifecycle.addObserver(observer)
        updateVisibility()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Reset so a disposed screen's resumed flag and offer ids don't linger.
            DriverOfferVisibility.clear()
        }
    }
    // The observer fires only on lifecycle events, so id changes are published here.
    LaunchedEffect(lifecycleOwner, offerIds) {
        DriverOfferVisibility.update(
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            offerIds,
        )
        if (offerIds.any { DriverOfferVisibility.suppress(context, it) }) {
            DriverOfferVisibility.clearOfferNotification(context)
        }
    }
}
