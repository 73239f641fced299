package ir.pelnenex.taxi

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

/**
 * Passes every argument through unchanged and in order.
 */
private suspend fun refreshDriverHome(
    statusLoadMutex: Mutex,
    fcmContext: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>
) = refreshDriverStatus(statusLoadMutex, fcmContext, token, statusLoading, driverInfo, hasProfile, loadError)
