package ir.pelnenex.taxi

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

/**
 * Passes every argument through unchanged; statusLoading and hasProfile share a type, so
 * positional order must match.
 */
private suspend fun refreshDriverHome11(
    statusLoadMutex: Mutex,
    fcmContext: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>
) = refreshDriverStatus(statusLoadMutex, fcmContext, token, statusLoading, driverInfo, hasProfile, loadError)
