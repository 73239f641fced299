/*
 * Draws the driver's active-trip screen: a full-screen map of the driver and the current target,
 * with a bottom sheet that holds the trip status, fare, address and the button that moves the trip
 * forward. The status string drives most of the screen: the labels, which point is the target,
 * which path the main button takes and which dialog may show. Actions leave through onAction
 * (null, an entered code or "office-confirmed") and through DriverViewModel calls for chat,
 * cancellation and error dismissal. vm.uiState flows back to enable buttons, show errors and flag
 * unread chat. The sheet's measured height pads the map fit, the recenter button and the status
 * anchor. While chat is open, ChatScreen replaces the whole screen.
 */
package ir.pelnenex.taxi

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * status is expected to be "accepted", "arrived" or "started". Any other value gives an empty
 * title, a "..." label and a disabled main button.
 */
@Composable
fun DriverActiveTripScreen(
    status: String?,
    trip: TripOffer?,
    myLocation: MapPoint?,
    vm: DriverViewModel,
    onAction: (String?) -> Unit
) {
    BrandStatusBar(false)
    // Stays 0 until the sheet is first measured by onSizeChanged. It is not keyed by trip, so the
    // last measured height carries over when the trip changes.
    var sheetHeightPx by remember { mutableStateOf(0) }
    // Each increment changes the map's recenterKey and asks the map to recenter. Keying by trip id
    // resets it to 0 for a new trip.
    var recenterTick by remember(trip?.tripId) { mutableIntStateOf(0) }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The cargo app lets the sheet grow to 65% of the screen height, and other builds to 50%. For
    // example, an 800dp screen gives 520dp or 400dp, and content beyond that scrolls.
    val maxSheetHeight = (configuration.screenHeightDp * (if (isCargoApp()) 0.65f else 0.5f)).dp
    // Both flags reset for a new trip through the remember key. They are also cleared on every
    // status change by the effect below.
    var showCodeDialog by remember(trip?.tripId) { mutableStateOf(false) }
    var boardingRequested by remember(trip?.tripId) { mutableStateOf(false) }
    // Without a required pickup code, the driver confirms boarding through a dialog instead.
    val confirmBoardingByOffice = !isCargoApp() && trip != null && !trip.pickupCodeRequired
    // Cleared each time the code dialog is opened from the main button, so an earlier entry never
    // reappears.
    var pickupCode by remember(trip?.tripId) { mutableStateOf("") }
    // Keyed by trip, so a confirmation opened for one trip closes when another replaces it.
    var showCancelConfirm by remember(trip?.tripId) { mutableStateOf(false) }
    // rememberSaveable keeps the open chat and the dismissed message id across configuration
    // changes, still scoped to the trip id.
    var showChat by rememberSaveable(trip?.tripId) { mutableStateOf(false) }
    // Highest incoming message id already seen or dismissed. The card only needs messages beyond
    // it, and 0 means nothing has been dismissed yet.
    var dismissedChatMessageId by rememberSaveable(trip?.tripId) { mutableIntStateOf(0) }
    val isCargo = isCargoApp()
    val context = LocalContext.current
    // Read from SessionStore on every recomposition. The same token feeds the city center, the
    // route, the chat and the cargo summary.
    val token = SessionStore.loadToken(context).orEmpty()
    val cityCenter = rememberCityMapCenter(token)
    // Holds only the navigation-launch error. It is not keyed by trip, so it persists until a
    // later launch succeeds.
    var actionError by remember { mutableStateOf<String?>(null) }
    val uiState by vm.uiState.collectAsState()
    val chatMessages = uiState.chatMessages
    val hasUnreadChat = uiState.hasUnreadChat

    // Picks the message for the floating card from the chat list, the unread flag, the dismissed
    // id and whether chat is open. A null result hides the card at the bottom of the screen.
    val incomingMessage = latestIncomingTripMessage(
        messages = chatMessages,
        myRole = "driver",
        unread = hasUnreadChat,
        dismissedThroughId = dismissedChatMessageId,
        chatOpen = showChat
    )
    // Reruns when chat opens or the messages or unread flag change. While chat is open, it raises
    // the dismissed id to the newest message not sent by "driver", so the card does not return for
    // those messages after chat closes. maxOf prevents the id from going back down: with 5
    // dismissed and passenger ids 3 and 7, it becomes 7. With no incoming messages, maxOfOrNull
    // yields null, the fallback is 0 and the id stays 5.
    LaunchedEffect(showChat, chatMessages, hasUnreadChat) {
        if (showChat) {
            dismissedChatMessageId = maxOf(
                dismissedChatMessageId,
                chatMessages.filter { it.sender_role != "driver" }.maxOfOrNull { it.id } ?: 0
            )
            // Called on every rerun while chat is open, so messages that arrive during the chat
            // are cleared as read too.
            vm.markChatRead()
        }
    }
    // A new trip or status closes the code dialog and the boarding confirmation. A dialog opened
    // in one step therefore does not survive into the next; for example, the pickup-code dialog
    // closes once the server moves the trip to "started".
    LaunchedEffect(trip?.tripId, status) {
        showCodeDialog = false
        boardingRequested = false
    }
    val statusTitle = when (status) {
        "accepted" -> "به سمت مبدأ"
        "arrived" -> if (isCargo) "منتظر بارگیری" else "منتظر سوار شدن مسافر"
        "started" -> if (isCargo) "بار در حال ارسال است" else "سفر در حال انجام است"
        else -> ""
    }
    // "arrived" has three labels: cargo loading, boarding confirmed by the driver through a
    // dialog, and plain start for code-based pickup.
    val primaryLabel = when (status) {
        "accepted" -> "رسیدم به مبدأ"
        "arrived" -> if (isCargo) "بارگیری شد؛ شروع ارسال" else if (confirmBoardingByOffice) "مسافر سوار شد؛ شروع سفر" else "شروع سفر"
        "started" -> if (isCargo) "تأیید تحویل بار" else "پایان سفر"
        else -> "..."
    }
    // Before pickup the route leads to the origin, afterwards to the destination.
    val isWaiting = status == "accepted" || status == "arrived"

    if (showChat) {
        // Without an activeTripId in uiState, this frame draws nothing at all while showChat stays
        // true.
        val tripId = uiState.activeTripId ?: return
        ChatScreen(
            DriverTripAccent,
            DriverTripAccentTint,
            "driver",
            "مسافر",
            chatMessages,
            { text -> vm.sendChatMessage(text) },
            { showChat = false },
            PelnenexColors.driverBg,
            PelnenexColors.driverCard,
            PelnenexColors.driverText,
            PelnenexColors.driverTextMuted,
            token,
            tripId
        )
        // Returning removes the map and sheet from composition. State remembered inside them, such
        // as the sheet's scroll position, starts over when chat closes.
        return
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Fills the box minus the status bar. Its bottom padding is the sheet height plus 72dp, so
        // it stays above the sheet as the sheet grows.
        DriverStatusAnchor(
            Modifier
                .matchParentSize()
                .statusBarsPadding()
                .padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = with(density) { sheetHeightPx.toDp() } + 72.dp
                )
        )
        val manualLocationActive = uiState.manualLocation != null
        // No trip means no target. Before pickup the target is the origin pin, and afterwards the
        // destination pin.
        val target = if (trip == null) {
            null
        } else if (isWaiting) {
            MapPoint(trip.originLat, trip.originLng, "مبدأ مسافر", PinKind.ORIGIN)
        } else {
            MapPoint(trip.destLat, trip.destLng, "مقصد", PinKind.DEST)
        }
        // The target goes first and the driver pin second. The list is rebuilt only when the
        // location, the target or the manual-location flag changes.
        val markers = remember(myLocation, target, manualLocationActive) {
            val list = mutableListOf<MapPoint>()
            target?.let { list.add(it) }
            myLocation?.let {
                // The driver point is copied with a label that reflects whether the manual
                // location is in use, and is always given PinKind.DRIVER.
                list.add(
                    it.copy(
                        it.lat,
                        it.lng,
                        if (manualLocationActive) "موقعیت اصلاح\u200cشده" else "موقعیت راننده",
                        PinKind.DRIVER
                    )
                )
            }
            list
        }
        // Null unless a manual location is active. They go into the route key, so moving the
        // manual point produces a new key.
        val manualLat = if (manualLocationActive) uiState.manualLocation?.lat else null
        val manualLng = if (manualLocationActive) uiState.manualLocation?.lng else null
        // The key embeds trip id, status and manual coordinates, for example
        // "driver:42:accepted:strict:false:manual:null:null", so any change gives a different key.
        // The fifth argument is true only with a trip in one of the three known statuses. The
        // sixth argument is false while a manual location is active.
        val route = rememberRoadRoute(
            token,
            myLocation,
            target,
            "driver:${trip?.tripId}:$status:strict:false:manual:$manualLat:$manualLng",
            trip != null && status in listOf("accepted", "arrived", "started"),
            !manualLocationActive
        )
        // The sum changes when the phase, trip id, route points, manual location or presence of a
        // driver location changes. A waiting trip 42 contributes 1 + 42 before the hashes. The Int
        // sum wraps silently on overflow.
        val fitKey = (if (isWaiting) 1 else 2) + (trip?.tripId ?: 0) + route.points.hashCode() +
            (if (manualLocationActive) uiState.manualLocation?.hashCode() ?: 0 else 0) +
            (if (myLocation != null) 1 else 0)
        // Fitting needs both the target and the driver; with fewer points, fitKey is passed as 0.
        val fitPoints = listOfNotNull(target, myLocation)
        // The center falls back from the driver location to the target and then to the city
        // center. Adding sheetHeightPx to fitKey makes the map refit whenever the sheet is
        // resized.
        PelnenexMap(
            modifier = Modifier.fillMaxSize(),
            center = myLocation ?: target ?: cityCenter,
            markers = markers,
            recenterKey = recenterTick,
            fitKey = if (fitPoints.size >= 2) fitKey + sheetHeightPx else 0,
            fitPoints = fitPoints,
            interactive = true,
            routePoints = route.points,
            routeColor = DRIVER_ROUTE_COLOR,
            fitPaddingPx = with(density) { 48.dp.roundToPx() },
            bottomPaddingPx = sheetHeightPx
        )

        // Disabled without a driver location. It sits 12dp above the sheet, tracking the sheet's
        // measured height.
        Surface(
            onClick = { recenterTick += 1 },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, bottom = with(density) { sheetHeightPx.toDp() } + 12.dp)
                .size(48.dp),
            enabled = myLocation != null,
            shape = CircleShape,
            color = Color.White,
            shadowElevation = 3.dp
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.MyLocation,
                    contentDescription = "موقعیت راننده",
                    modifier = Modifier.size(22.dp),
                    tint = if (myLocation != null) PelnenexColors.driverPrimary else PelnenexColors.driverTextMuted
                )
            }
        }

        // onSizeChanged comes before navigationBarsPadding and padding, so the reported height
        // includes the navigation bar inset and the 16dp margin. That is the full band the map and
        // buttons must clear.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { sheetHeightPx = it.height }
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 3.dp
        ) {
            // The column is capped at maxSheetHeight, and verticalScroll makes any overflow
            // reachable.
            Column(
                modifier = Modifier
                    .heightIn(max = maxSheetHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // Drag handle
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 10.dp)
                        .size(38.dp, 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(PelnenexColors.driverBorder)
                )
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(20.dp), color = DriverTripAccentTint) {
                        Text(
                            statusTitle,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = DriverTripAccentDark,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Opening chat also marks messages read at once, without waiting for the
                    // effect above.
                    TextButton(
                        onClick = {
                            showChat = true
                            vm.markChatRead()
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp)
                    ) {
                        Box {
                            Icon(
                                Icons.AutoMirrored.Filled.Chat,
                                contentDescription = "پیام به مسافر",
                                modifier = Modifier.size(18.dp),
                                tint = DriverTripAccent
                            )
                            // The red dot follows uiState.hasUnreadChat, not the floating card's
                            // dismissed state.
                            if (hasUnreadChat) {
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(PelnenexColors.driverDanger)
                                )
                            }
                        }
                        Spacer(Modifier.width(5.dp))
                        Text("پیام به مسافر", color = DriverTripAccentDark, fontSize = 11.sp)
                    }
                }
                RouteFeedback(route)
                if (manualLocationActive) {
                    Text("موقعیت اصلاح\u200cشده فعال است", color = PelnenexColors.driverTextMuted, fontSize = 10.sp)
                }
                // Shown only when the name is non-null and not blank.
                if (!trip?.passengerName.isNullOrBlank()) {
                    Text("مسافر: ${trip?.passengerName}", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                }
                trip?.let { offer ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("کرایه سفر", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                        // The amount is shown only for a finite fare above zero. A fare of 0.0, a
                        // negative value, NaN or infinity shows the "not received" text instead.
                        Text(
                            if (offer.fare.isFinite() && offer.fare > 0.0) offer.fare.toMoney().toPersianDigits() + " تومان" else "کرایه دریافت نشده",
                            color = PelnenexColors.driverText,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                HorizontalDivider(color = PelnenexColors.driverBorder)
                // The payment method is shown only once the trip has started. Only "wallet" gets
                // the wallet icon and text; any other value, including null, is shown as cash.
                if (status == "started") {
                    Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (trip?.paymentMethod == "wallet") Icons.Filled.AccountBalanceWallet else Icons.Filled.Payments,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = PelnenexColors.driverTextMuted
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "روش پرداخت: " + if (trip?.paymentMethod == "wallet") "کیف پول" else "نقدی",
                            color = PelnenexColors.driverTextMuted,
                            fontSize = 12.sp
                        )
                    }
                }
                // The address follows the same phase split as the map target.
                val address = if (isWaiting) trip?.originAddress else trip?.destAddress
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (isWaiting) "مبدأ" else "مقصد",
                            color = if (isWaiting) Color(0xFF2850D5) else PelnenexColors.driverText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // address may be null here, and tripAddressLabel receives it as is.
                        // ContentOrRtl keeps right-to-left layout unless the text's content says
                        // otherwise.
                        Text(
                            tripAddressLabel(address).toPersianDigits(),
                            color = PelnenexColors.driverText,
                            fontSize = 12.sp,
                            lineHeight = 19.sp,
                            style = TextStyle(textDirection = TextDirection.ContentOrRtl)
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // This button hands navigation to an external app.
                    OutlinedButton(
                        onClick = {
                            if (myLocation != null && target != null) {
                                val url = driverDirectionsUrl(myLocation, target)
                                // A null URL from driverDirectionsUrl is reported as an invalid
                                // position, with no launch attempted.
                                if (url == null) {
                                    actionError = "موقعیت برای مسیریابی معتبر نیست."
                                } else {
                                    // startActivity throws when no app can handle the view intent.
                                    // The error points the driver to the in-map route, and a
                                    // successful launch clears any earlier error.
                                    try {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                        actionError = null
                                    } catch (e: Exception) {
                                        actionError = "برنامه مسیریابی باز نشد؛ مسیر داخل نقشه را بررسی کنید."
                                    }
                                }
                            }
                        },
                        enabled = myLocation != null && target != null,
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 9.dp)
                    ) {
                        Text("مسیریابی", fontSize = 12.sp)
                    }
                }
                actionError?.let {
                    Text(it, color = PelnenexColors.driverDanger, fontSize = 11.sp)
                }
                // Shown only when the active trip info carries cargo details.
                uiState.activeTripInfo?.cargo?.let {
                    CargoSummary(it, true, token, true)
                }
                Spacer(Modifier.height(14.dp))
                // The main button has three paths. "arrived" with driver-confirmed boarding opens
                // the confirmation dialog. Any other status except cargo "started" calls
                // onAction(null) directly; for example, "accepted" reports arrival. The remaining
                // cases, code-based "arrived" and cargo delivery at "started", clear the code and
                // any server error, then open the code dialog.
                Button(
                    onClick = {
                        if (status == "arrived" && confirmBoardingByOffice) {
                            boardingRequested = true
                        } else if (status != "arrived" && !(isCargoApp() && status == "started")) {
                            onAction(null)
                        } else {
                            pickupCode = ""
                            vm.dismissTripActionError()
                            showCodeDialog = true
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !uiState.actionPending && uiState.isOnline &&
                        status in listOf("accepted", "arrived", "started"),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DriverTripAccent)
                ) {
                    // While a server action is pending, the label is replaced by a waiting
                    // message.
                    Text(
                        if (uiState.actionPending) "در انتظار تأیید سرور…" else primaryLabel,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Cancelling is offered only before pickup, matching the dialog's status check
                // below.
                if (isWaiting) {
                    Spacer(Modifier.height(6.dp))
                    TextButton(
                        onClick = { showCancelConfirm = true },
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .heightIn(min = 48.dp),
                        enabled = !uiState.actionPending
                    ) {
                        Text("لغو سفر", color = PelnenexColors.driverDanger)
                    }
                }
                // Checked with the status, like the boarding dialog, so a trip that moved past
                // pickup while the dialog was open cannot be cancelled from it.
                if (showCancelConfirm && isWaiting) {
                    // Confirming closes the dialog before calling vm.cancelTripByDriver.
                    AlertDialog(
                        onDismissRequest = { showCancelConfirm = false },
                        confirmButton = {
                            TextButton(onClick = {
                                showCancelConfirm = false
                                vm.cancelTripByDriver()
                            }) {
                                Text("لغو سفر", color = PelnenexColors.driverDanger)
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showCancelConfirm = false }) {
                                Text("انصراف")
                            }
                        },
                        title = { Text("لغو سفر؟") },
                        text = { Text("آیا از لغو این سفر مطمئن هستید؟") }
                    )
                }
                // This also requires the trip to still be at "arrived", so a confirmation cannot
                // fire after the status has moved on.
                if (boardingRequested && status == "arrived" && confirmBoardingByOffice) {
                    // The fifth argument mirrors the main button's pending and online checks.
                    // Confirming clears the request, then reports "office-confirmed" through
                    // onAction.
                    DriverTripConfirmationDialog(
                        "مسافر سوار شده؟",
                        "پس از تأیید، سفر شروع می\u200cشود. از حضور مسافر در خودرو مطمئن شوید.",
                        "تأیید و شروع سفر",
                        true,
                        !uiState.actionPending && uiState.isOnline,
                        {
                            boardingRequested = false
                            onAction("office-confirmed")
                        },
                        { boardingRequested = false }
                    )
                }
                if (showCodeDialog) {
                    // For cargo, "started" means the code comes from the recipient for delivery.
                    // Otherwise it is the pickup code from the sender or the passenger.
                    val deliveryStep = isCargoApp() && status == "started"
                    DriverPickupCodeDialog(
                        if (deliveryStep) "کد تحویل گیرنده" else if (isCargoApp()) "کد دریافت بار" else "کد سوار شدن مسافر",
                        if (deliveryStep) "کد چهاررقمی را از گیرنده بپرسید." else if (isCargoApp()) "کد چهاررقمی را از فرستنده بپرسید." else "کد چهاررقمی را از مسافر بپرسید.",
                        if (deliveryStep) "تأیید کد و تحویل بار" else "تأیید کد و شروع سفر",
                        pickupCode,
                        uiState.tripActionError,
                        uiState.actionPending,
                        uiState.isOnline,
                        {
                            // Each edit clears the server error, so a rejection of an earlier code
                            // is not shown against the new input.
                            pickupCode = it
                            vm.dismissTripActionError()
                        },
                        { onAction(pickupCode) },
                        {
                            showCodeDialog = false
                            vm.dismissTripActionError()
                        }
                    )
                }
            }
        }

        // Dismissing sets the dismissed id to this message's id. Opening goes to the full chat and
        // marks messages read.
        if (trip != null && incomingMessage != null) {
            val message = incomingMessage
            IncomingTripMessageCard(
                senderLabel = "مسافر",
                message = message,
                onDismiss = { dismissedChatMessageId = message.id },
                onOpen = {
                    showChat = true
                    vm.markChatRead()
                },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(16.dp),
            )
        }
    }
}
