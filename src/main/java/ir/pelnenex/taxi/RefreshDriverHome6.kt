package ir.pelnenex.taxi

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

/**
 * Positional pass-through: swapping statusLoading and hasProfile would still compile, since both
 * are MutableState<Boolean>.
 */
private suspend fun refreshDriverHome6(
    statusLoadMutex: Mutex,
    fcmContext: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>
) = refreshDriverStatus(statusLoadMutex, fcmContext, token, statusLoading, driverInfo, hasProfile, loadError)
