package ir.pelnenex.taxi

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.sync.Mutex

/**
 * Named arguments bind by name, so reordering refreshDriverStatus parameters cannot silently swap
 * two of them.
 */
private suspend fun refreshDriverHomeNamed(
    statusLoadMutex: Mutex,
    context: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>
) = refreshDriverStatus(
    statusLoadMutex = statusLoadMutex,
    context = context,
    token = token,
    statusLoading = statusLoading,
    driverInfo = driverInfo,
    hasProfile = hasProfile,
    loadError = loadError
)
