/*
 * Keeps process-wide flags for whether the driver screen is resumed and which offer trip ids it
 * shows. Lifecycle events and changes to the id set refresh these flags. The flags are combined
 * with the screen and keyguard state to decide whether an offer alert is suppressed. When any
 * shown offer is suppressed, the offer notification is cancelled.
 */
package ir.pelnenex.taxi

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Process-only foreground/visible-offer state; never persisted. */
object DriverOfferVisibility {
    /**
     * Written only through update and clear, and read by suppress, possibly from other threads.
     */
    @Volatile private var resumed = false
    @Volatile private var offers: Set<Int> = emptySet()

    fun update(active: Boolean, ids: Set<Int>) {
        offers = ids
        resumed = active
    }

    fun clear() {
        resumed = false
        offers = emptySet()
    }

    /** A missing keyguard service counts as locked. */
    fun suppress(context: Context, tripId: Int? = null, availableInUi: Boolean = false): Boolean {
        val power = context.getSystemService(PowerManager::class.java)
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A missing PowerManager counts as not interactive. The last argument is availableInUi ||
        // (tripId != null && offers.contains(tripId)); for example, tripId 7 with offers {7}
        // passes true.
        return suppressOfferAlert(
            resumed,
            power?.isInteractive == true,
            keyguard?.isKeyguardLocked != false,
            availableInUi || tripId != null && offers.contains(tripId),
        )
    }

    fun clearOfferNotification(context: Context) {
        // Cancels only the untagged offer notification.
        context.getSystemService(NotificationManager::class.java)?.cancel(PelnenexFcmService.NOTIF_ID_TRIP_OFFER)
    }
}

/**
 * Publishes offerIds and the resumed state to DriverOfferVisibility for as long as this composable
 * stays in the composition.
 */
@Composable
fun ObserveDriverOfferVisibility(offerIds: Set<Int>) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    // Lets the lifecycle observer read the latest ids without restarting the DisposableEffect.
    val currentOfferIds = rememberUpdatedState(offerIds)
    DisposableEffect(lifecycleOwner, context) {
        fun updateVisibility() {
            DriverOfferVisibility.update(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
                currentOfferIds.value,
            )
            // With an empty id set, any() is false, so nothing is cancelled.
            if (!currentOfferIds.value.any { DriverOfferVisibility.suppress(context, it) }) return
            DriverOfferVisibility.clearOfferNotification(context)
        }
        val observer = LifecycleEventObserver { _, _ -> updateVisibility() }
        lifecycleOwner.lifecycle.addObserver(observer)
        updateVisibility()
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving the composition resets the state to not resumed with no offers.
            DriverOfferVisibility.clear()
        }
    }
    // The DisposableEffect is not keyed on offerIds, so this effect reruns to push each new set of
    // ids.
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
