package ir.pelnenex.taxi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State

/** Invokes the current location refresh callback on every broadcast. */
class PassengerHomeTabRefreshReceiver(private val refreshLocationState: State<() -> Unit>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Reads the State each time, so the latest callback runs.
        refreshLocationState.value()
    }
}
