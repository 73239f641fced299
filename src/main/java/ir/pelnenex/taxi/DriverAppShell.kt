/*
 * Builds the driver's main screen around a DriverViewModel tied to the token, showing one body
 * chosen from its UI state in priority order: offers, then the active trip, then a pending rating,
 * then the tabbed home layout. Location health is derived from the permission and provider
 * environment plus a usable fix, and it decides both whether offers can be received and which
 * status notice appears. Two fused-location paths feed the model: a one-off last known fix on
 * entry, and a live update request that runs only while its conditions hold. Driver status is
 * re-requested on resume, on returning to home, on a pending rating and on retry. Local remembered
 * flags drive the wallet, cancellation and exit dialogs, and DriverGlobalDialogs shows the errors
 * the model holds.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun DriverAppShell(
    token: String,
    driverInfo: DriverStatusResponse,
    onLogout: () -> Unit,
    deviceOffline: Boolean = false,
    statusLoadFailed: Boolean = false,
    onDriverStatusRetry: () -> Unit
) {
    // viewModel() returns the instance scoped to the nearest store owner, so it survives
    // recomposition, and attachToken reruns only when the token value changes.
    val vm: DriverViewModel = viewModel()
    LaunchedEffect(token) { vm.attachToken(token) }
    val state by vm.uiState.collectAsStateWithLifecycle()
    val isOnline = state.isOnline
    val isGpsTracking = state.isGpsTracking
    val offers = state.offers
    // The set is rebuilt from the current offers on every recomposition, so an empty offer list
    // passes an empty set.
    ObserveDriverOfferVisibility(offers.map { it.tripId }.toSet())
    val activeTripId = state.activeTripId
    val activeTripStatus = state.activeTripStatus
    val cancelNotice = state.cancelNotice
    val pendingRatingTripId = state.pendingRatingTripId
    val ratingLoading = state.ratingLoading
    val ratingError = state.ratingError
    val myLocation = state.myLocation
    val manualLocation = state.manualLocation
    val correctionMode = state.correctionMode

    var showWalletDialog by remember { mutableStateOf(false) }
    // A refusal to go online is for the wallet when the wallet itself says so (below the debt
    // limit); that one opens the wallet dialog, with its way to the top-up, instead of the plain one.
    LaunchedEffect(state.onlineRejectedMsg) {
        // The wallet is queried only while a rejection message exists. Any exception, a null body,
        // or can_go_online being true or null yields false here, and the plain rejection dialog in
        // DriverGlobalDialogs stays.
        if (state.onlineRejectedMsg != null && runCatching {
                Repositories.wallets.myWallet(token, limit = 1).body()?.can_go_online == false
            }.getOrDefault(false)
        ) {
            // The plain rejection is dismissed first so it and the wallet dialog never show
            // together. The status retry refreshes driverInfo, whose wallet_balance the wallet
            // dialog reads.
            vm.dismissOnlineRejected()
            onDriverStatusRetry()
            showWalletDialog = true
        }
    }
    var showCancellationDialog by remember { mutableStateOf(false) }
    // The dialog opens only when cancelNotice changes to true. Closing it does not clear
    // cancelNotice, so it reopens only after the flag goes false and then true again.
    LaunchedEffect(cancelNotice) { if (cancelNotice) showCancellationDialog = true }
    if (showCancellationDialog) {
        DriverTripConfirmationDialog(
            title = "سفر لغو شد",
            message = "این سفر دیگر فعال نیست. اگر آنلاین باشید، درخواست بعدی را دریافت می‌کنید.",
            positiveText = "متوجه شدم",
            onDismiss = { showCancellationDialog = false },
            onConfirm = { showCancellationDialog = false }
        )
    }
    // Tabs are plain strings, and any value the when below does not match renders the home tab.
    var selectedTab by remember { mutableStateOf("home") }
    val locationLifecycleOwner = LocalLifecycleOwner.current
    // The callback reads whether the screen is at least RESUMED when it runs, not when it is
    // created, so a check fired in the background reports isForeground false.
    val locationEnvironment = rememberDriverLocationEnvironment {
        vm.refreshLocationState(
            isForeground = locationLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        )
    }
    val locationPermitted = locationEnvironment.permitted
    // operationalDriverPoint combines the manual point and the raw GPS fix; a null result makes
    // hasFreshFix false, which feeds the health check below.
    val effectiveLocation = operationalDriverPoint(
        manual = state.manualLocation,
        gps = state.rawGpsLocation,
        strictGps = false
    )
    val driverLocationHealth = driverLocationHealth(
        environment = locationEnvironment,
        hasFreshFix = effectiveLocation != null
    )
    // Both conditions are needed. For example, READY health with canReceiveOffers false still
    // passes false to the home tab and the bottom bar.
    val dispatchReady = state.service.canReceiveOffers &&
        driverLocationHealth == DriverLocationHealth.READY
    val driverStatus = rememberDriverStatus(
        DriverStatusInput(
            health = driverLocationHealth,
            connected = state.isOnline,
            connecting = state.isConnecting,
            reconnecting = state.isReconnecting,
            serverReady = state.service.serverDispatchReady,
            offline = deviceOffline,
            profileError = statusLoadFailed,
            activeTrip = activeTripId != null
        )
    )

    // This also fires on first composition, since the tab starts as home.
    LaunchedEffect(selectedTab) {
        if (selectedTab == "home") onDriverStatusRetry()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on the owner moves the observer if the owner changes, and removing it on dispose
    // stops a left screen from reacting to later resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                onDriverStatusRetry()
                vm.refreshTripRecovery()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val context = LocalContext.current
    val activity = context as? Activity
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    var showExitDialog by remember { mutableStateOf(false) }
    // Back is resolved in order: an active trip blocks leaving with a toast, another tab returns
    // to home, and only on home does the exit dialog open.
    BackHandler {
        if (activeTripId != null) {
            Toast.makeText(context, "برای خروج، ابتدا سفر جاری را کامل یا لغو کنید", Toast.LENGTH_SHORT).show()
        } else if (selectedTab != "home") {
            selectedTab = "home"
        } else {
            showExitDialog = true
        }
    }
    if (showExitDialog) {
        // When the context is not an Activity, finish is skipped and Close only hides the dialog.
        DriverCloseDialog(
            isOnline = isOnline,
            onDismiss = { showExitDialog = false },
            onClose = {
                showExitDialog = false
                activity?.finish()
            }
        )
    }
    // Location state is re-read whatever the user answers, so a grant or a denial reaches the
    // health check without waiting for another trigger.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        vm.refreshLocationState()
    }
    // The result is ignored; only the prompt matters.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    // Runs once per entry into the shell. The notification prompt exists only on Android 13 and
    // later and is launched only when the permission is not already granted.
    LaunchedEffect(Unit) {
        vm.refreshLocationState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val notificationPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            )
            if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    BatteryOptimizationPrompt(isOnline)

    // On entry a fresh last known fix is pushed at once, so the map has a point before the first
    // update arrives. A fix delivered after the shell left is dropped.
    DisposableEffect(Unit) {
        // The listener may fire after disposal, so it reads this flag at delivery time instead of
        // a value captured at registration.
        val disposed = AtomicBoolean()
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener(
                OnSuccessListenerAdapter { pushLastKnownFix(vm, disposed.get(), it) }
            )
        } catch (_: SecurityException) {
            // Without the permission there is no last fix; the updates below start once it is granted.
        }
        onDispose { disposed.set(true) }
    }

    val isForeground = rememberForeground()
    // The screen's own feed runs only in the foreground, while location is on and permitted and
    // the service tracks GPS; any change of these ends the old request before a new one starts.
    DisposableEffect(locationPermitted, locationEnvironment.enabled, isGpsTracking, isForeground) {
        // Returning an empty disposable registers nothing. For example, leaving the foreground
        // flips isForeground, which disposes the previous request and skips starting a new one.
        if (!locationPermitted || !locationEnvironment.enabled || !isGpsTracking || !isForeground) {
            return@DisposableEffect onDispose { }
        }
        // Each started request gets its own flag and callback, so a late delivery for an ended
        // request can be told apart from the new one.
        val disposed = AtomicBoolean()
        val callback = DriverLocationCallback(disposed, vm)
        try {
            fusedLocationClient.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, DriverLocationTiming.UPDATE_INTERVAL_MS).build(),
                callback,
                Looper.getMainLooper()
            )
        } catch (_: SecurityException) {
            // The permission was withdrawn in between; the next environment check restarts this.
        }
        // The returned disposable receives the same flag, client and callback the request used.
        LocationUpdatesDisposable(disposed, fusedLocationClient, callback)
    }

    // When a trip ends with a rating pending, the status is refreshed too.
    LaunchedEffect(pendingRatingTripId) {
        if (pendingRatingTripId != null) {
            onDriverStatusRetry()
        }
    }

    // A pending acceptance gets its own notice, or is appended to the driver status notice when one exists.
    val pendingAcceptanceTripId = state.service.pendingAcceptanceTripId
    val acceptanceInProgress = pendingAcceptanceTripId != null
    // The status notice wins when present. With no status notice and an acceptance pending, a
    // retry-action notice stands in; with neither, there is no notice.
    val baseNotice = driverStatus?.notice ?: if (acceptanceInProgress) {
        DriverLocationNotice(
            "در حال بررسی پذیرش",
            "نتیجه هنوز قطعی نیست؛ وضعیت واقعی سفر از سرور بررسی می‌شود.",
            "بررسی دوباره",
            DriverLocationAction.RETRY
        )
    } else null
    // When both exist, the status notice keeps its title and action and gains one extra line in
    // its message.
    val effectiveNotice = if (acceptanceInProgress && driverStatus != null) {
        driverStatus.notice.copy(message = "${driverStatus.notice.message}\nپذیرش سفر نیز در حال بررسی است.")
    } else baseNotice
    DriverStatusLayout(
        notice = effectiveNotice,
        onRetry = {
            vm.refreshTripRecovery()
            vm.refreshLocationState(emitStartupEvent = true)
            onDriverStatusRetry()
        },
        recovered = !acceptanceInProgress && driverStatus?.kind == DriverStatusKind.RECOVERING
    ) {
    // Offers take precedence even when an active trip or pending rating is also set. The rating
    // branch is the only one that places no DriverGlobalDialogs.
    if (offers.isNotEmpty()) {
        DriverOffersScreen(
            token,
            offers,
            myLocation,
            { vm.acceptOffer(it) },
            { vm.rejectOffer(it) },
            pendingAcceptanceTripId
        )
        DriverGlobalDialogs(vm)
    } else if (activeTripId != null) {
        DriverActiveTripScreen(activeTripStatus, state.activeTripInfo, myLocation, vm) { vm.advanceTripStage(it) }
        DriverGlobalDialogs(vm)
    } else if (pendingRatingTripId != null) {
        DriverRatingScreen(
            ratingLoading,
            ratingError,
            { rating, comment -> vm.submitRating(rating, comment) },
            { vm.skipRating() }
        )
    } else {
    Column(Modifier.fillMaxSize().background(PelnenexColors.driverBg)) {
        // Tab content
        Box(Modifier.weight(1f)) {
            when (selectedTab) {
                "trips" -> DriverTripsTab(token)
                "wallet" -> DriverWalletTab(token)
                "profile" -> DriverProfileTab(token, driverInfo, onDriverStatusRetry, onLogout)
                else -> DriverHomeTab(
                    driverInfo,
                    isOnline,
                    myLocation,
                    cancelNotice,
                    manualLocation,
                    state.rawGpsLocation,
                    correctionMode,
                    { vm.toggleCorrectionMode() },
                    { lat, lng -> vm.setManualLocation(lat, lng) },
                    { vm.clearManualLocation() },
                    { selectedTab = "wallet" },
                    { selectedTab = "profile" },
                    token,
                    dispatchReady
                )
            }
        }

        // Dialogs sit before the bottom bar in the column, so every tab shows the model's errors.
        DriverGlobalDialogs(vm)

        // Bottom nav
        DriverBottomNav(
            selectedTab,
            isOnline,
            { selectedTab = it },
            {
                // Only a driver who is offline and lacks the permission is sent to the permission
                // prompt. Going offline always goes through toggleOnline, with or without the
                // permission.
                if (!locationPermitted && !isOnline) {
                    locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                } else {
                    vm.toggleOnline()
                }
            },
            state.isConnecting || state.isReconnecting,
            dispatchReady
        )
    }
    }

    } // end DriverStatusLayout

    // Wallet warning dialog (dismiss + go to wallet).
    if (showWalletDialog) {
        // The balance's sign is flipped for display: a balance of -50000 shows a debt of 50000,
        // and a null balance shows 0.
        val due = -((driverInfo.wallet_balance) ?: 0.0)
        AlertDialog(
            onDismissRequest = { showWalletDialog = false },
            confirmButton = {
                Button(onClick = { showWalletDialog = false; selectedTab = "wallet" }, shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary)) { Text("متوجه شدم") }
            },
            dismissButton = {
                TextButton(onClick = { showWalletDialog = false; vm.toggleOnline() }) { Text("بستن") }
            },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            title = { Text("هشدار کیف پول") },
            text = {
                Text(
                    "بدهی فعلی: ${due.toMoney()} تومان\n\n" +
                    "کمیسیون سفرهای نقدی از کیف پول کم می‌شود و بدهی را بیشتر می‌کند. " +
                    "اگر بدهی به سقف مجاز برسد، امکان آنلاین شدن به‌طور کامل قطع می‌شود.",
                    fontSize = 13.5.sp,
                    lineHeight = 22.sp
                )
            }
        )
    }
}
@Composable
fun DriverGlobalDialogs(
    vm: DriverViewModel
) {
    // The state is collected here independently, so this composable can be placed in any branch of
    // the shell.
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val onlineRejectedMsg = uiState.onlineRejectedMsg
    val globalActionError = uiState.tripActionError
    // Code-related errors are handled by the trip screen itself while it asks for the pickup code.
    val localPickupCodeError = globalActionError
        ?.takeIf {
            it.contains("کد") &&
            ((uiState.activeTripStatus == "arrived" && uiState.activeTripInfo?.pickupCodeRequired != false) ||
            (isCargoApp() && uiState.activeTripStatus == "started"))
        }
    onlineRejectedMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.dismissOnlineRejected() },
            confirmButton = { TextButton(onClick = { vm.dismissOnlineRejected() }) { Text("متوجه شدم") } },
            title = { Text("آنلاین شدن ممکن نیست") },
            text = { Text(msg, fontSize = 13.5.sp, lineHeight = 22.sp) }
        )
    }
    // localPickupCodeError is either the same string or null, so this dialog shows the error only
    // when the trip screen has not taken it.
    globalActionError?.takeIf { it != localPickupCodeError }?.let { msg ->
        AlertDialog(
            onDismissRequest = { vm.dismissTripActionError() },
            confirmButton = { TextButton(onClick = { vm.dismissTripActionError() }) { Text("متوجه شدم") } },
            title = { Text("خطا") },
            text = { Text(msg, fontSize = 13.5.sp) }
        )
    }
}

/**
 * Pushes a last known location to the view model when it is a fresh GPS fix and the caller is not disposed.
 */
private fun pushLastKnownFix(vm: DriverViewModel, disposed: Boolean, last: Location?) {
        // A null location, a disposed caller or a fix that isFreshGpsFix rejects against the
        // current elapsed-realtime clock pushes nothing, so a stale cached point never reaches the
        // map.
        if (!disposed && last != null && isFreshGpsFix(
                    fixElapsedNanos = last.elapsedRealtimeNanos,
                    nowElapsedNanos = SystemClock.elapsedRealtimeNanos()
                )
            ) {
            // A missing accuracy is sent as NaN rather than zero, so it cannot be mistaken for a
            // perfectly precise fix.
            vm.updateMyLocation(
                MapPoint(
                    lat = last.latitude,
                    lng = last.longitude,
                    label = "موقعیت من",
                    heading = last.bearing,
                ),
                fixElapsedRealtimeNanos = last.elapsedRealtimeNanos,
                accuracyMeters = if (last.hasAccuracy()) last.accuracy else Float.NaN
            )
        }
}
