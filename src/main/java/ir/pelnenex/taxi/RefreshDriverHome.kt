package ir.pelnenex.taxi

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

/**
 * Passes every argument through unchanged and in order.
 */
private suspend fun refreshDriverHome(
    statusLoadMutex: Mutex,
    context: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>
) = refreshDriverStatus(statusLoadMutex, context, token, statusLoading, driverInfo, hasProfile, loadError)
