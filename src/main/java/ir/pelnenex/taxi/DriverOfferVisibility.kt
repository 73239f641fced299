package ir.pelnenex.taxi

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager

/** Process-only foreground/visible-offer state; never persisted. */
object DriverOfferVisibility {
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
        // A missing power service counts as not interactive. An offer counts as shown when
        // availableInUi is set or its tripId is in the last published set.
        return suppressOfferAlert(
            resumed,
            power?.isInteractive == true,
            keyguard?.isKeyguardLocked != false,
            availableInUi || tripId != null && offers.contains(tripId),
        )
    }

    fun clearOfferNotification(context: Context) {
        // Cancels only the untagged notification with id 1001.
        context.getSystemService(NotificationManager::class.java)?.cancel(1001)
    }
}
