/*
 * Passes the driver home screen's status refresh straight to `refreshDriverStatus`, with the same
 * mutex and state holders.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex

internal suspend fun refreshDriverHomeStatus(
    statusLoadMutex: Mutex,
    context: Context,
    token: String,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>,
) {
    // Arguments are positional, so their order must match the parameters of `refreshDriverStatus`.
    refreshDriverStatus(
        statusLoadMutex,
        context,
        token,
        statusLoading,
        driverInfo,
        hasProfile,
        loadError,
    )
}
