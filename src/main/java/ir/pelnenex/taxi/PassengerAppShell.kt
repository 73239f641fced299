/*
 * Composes the signed-in passenger screen: local flags pick the tab and the overlays (drawer, exit
 * and logout sheets, chat), and PassengerTripViewModel's uiState feeds the home tab, the message
 * card and the chat. Effects keyed on token, tab and trip refetch the profile name and the wallet
 * balance, hand the token to the view model and FcmTokenSync, and push foreground changes to the
 * view model. The back handler, the drawer, the card and the sheets all read and write the same
 * flags, so which layer closes first is decided by the order of the branches in the back handler.
 * Being offline replaces only the home tab.
 */
package ir.pelnenex.taxi

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CancellationException

@Composable
fun PassengerAppShell(
    token: String,
    onLogout: () -> Unit,
) {
    // A plain string key that is saved across recreation; any value the when below does not match,
    // "home" included, shows the home tab or the offline screen.
    var tab by rememberSaveable { mutableStateOf("home") }
    // These flags use remember, not rememberSaveable, so the drawer and both sheets come back
    // closed after the activity is recreated.
    var drawerOpen by remember { mutableStateOf(false) }
    var exitSheetOpen by remember { mutableStateOf(false) }
    var logoutSheetOpen by remember { mutableStateOf(false) }
    // Keyed on token, so signing in with another token resets this to false and the intro shows
    // again.
    var introSeen by rememberSaveable(token) { mutableStateOf(false) }
    var profileName by remember(token) { mutableStateOf<String?>(null) }

    // Keyed on tab as well, so each tab switch refetches the name, for example after returning
    // from the profile page. Failed or unsuccessful calls keep the previous name.
    // CancellationException is rethrown so a key change still cancels the old request instead of
    // being swallowed by the general catch.
    LaunchedEffect(token, tab) {
        try {
            val response = Repositories.profiles.getProfile(token)
            if (response.isSuccessful) {
                profileName = response.body()?.name
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    val context = LocalContext.current
    // Loaded once for the lifetime of this composable; it is not refreshed when token changes.
    val mobile = remember { SessionStore.loadMobile(context) }
    val passengerViewModel = viewModel<PassengerTripViewModel>()
    // Runs again whenever token changes, so the view model always holds the current token.
    LaunchedEffect(token) {
        passengerViewModel.attachToken(token)
    }
    LaunchedEffect(token) {
        FcmTokenSync.onLoggedIn(context, token)
    }
    val appForeground = rememberForeground()
    // Relaunches on each foreground change and forwards the new value.
    LaunchedEffect(appForeground) {
        passengerViewModel.setForeground(appForeground)
    }
    val state by passengerViewModel.uiState.collectAsStateWithLifecycle()
    // Without a network the home tab gives way to the offline screen; its retry checks again at
    // once instead of waiting for the next connectivity callback.
    val deviceOffline by remember(context) { observeDeviceOffline(context) }.collectAsState(initial = isDeviceOffline(context))
    var offlineRetry by remember { mutableIntStateOf(0) }
    // Offline only when the flow reports offline and a fresh check agrees. Bumping offlineRetry
    // reruns the check: if the flow still says true but the network is back, this becomes false
    // and the home tab returns.
    val offline = remember(deviceOffline, offlineRetry) { deviceOffline && isDeviceOffline(context) }
    // Keyed on the active trip id, so a new trip, or no trip, resets chatOpen to false and
    // seenChatMessageId to 0.
    var chatOpen by rememberSaveable(state.activeTrip?.id) { mutableStateOf(false) }
    var seenChatMessageId by rememberSaveable(state.activeTrip?.id) { mutableIntStateOf(0) }
    // Decides whether the incoming message card shows; seenChatMessageId is passed as
    // dismissedThroughId, and that value rises when the card is dismissed or the chat is opened.
    val incomingChatMessage = latestIncomingTripMessage(
        messages = state.chatMessages,
        myRole = "passenger",
        unread = state.hasUnreadChat,
        dismissedThroughId = seenChatMessageId,
        chatOpen = chatOpen,
    )

    LaunchedEffect(chatOpen, state.chatMessages, state.hasUnreadChat) {
        if (chatOpen) {
            // Raises the seen id to the newest message not sent by the passenger, and maxOf keeps
            // it from going back. Example: seen 5, driver ids 3 and 7 give 7; no such messages
            // give 0, so it stays 5.
            seenChatMessageId = maxOf(
                seenChatMessageId,
                state.chatMessages.filter { it.sender_role != "passenger" }.maxOfOrNull { it.id } ?: 0,
            )
            passengerViewModel.markChatRead()
        }
    }

    // Back closes the topmost layer first; on the home tab it steps back through the route before offering to exit.
    BackHandler {
        // The first true branch wins. popRouteStep is only tried when no trip is active; while it
        // returns true, back only steps back through the route, and once it returns false the exit
        // sheet opens.
        when {
            chatOpen -> chatOpen = false
            drawerOpen -> drawerOpen = false
            tab != "home" -> tab = "home"
            state.activeTrip != null -> exitSheetOpen = true
            passengerViewModel.popRouteStep() -> Unit
            else -> exitSheetOpen = true
        }
    }

    if (exitSheetOpen) {
        // The confirm button finishes the activity only when the context is an Activity; otherwise
        // it just closes the sheet.
        PaxLogoutSheet(
            onDismiss = { exitSheetOpen = false },
            closeApp = true,
            onConfirm = {
                exitSheetOpen = false
                (context as? Activity)?.finish()
            },
        )
    }
    // Opened only from the drawer's logout action; confirming calls onLogout.
    if (logoutSheetOpen) {
        PaxLogoutSheet(
            onDismiss = { logoutSheetOpen = false },
            onConfirm = {
                logoutSheetOpen = false
                onLogout()
            },
        )
    }

    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        // Null until the first successful fetch. It is refetched whenever the token, the active
        // trip or the tab changes, and the home tab receives it as walletBalance.
        var wallet by remember { mutableStateOf<Long?>(null) }
        LaunchedEffect(token, state.activeTrip, tab) {
            try {
                val response = Repositories.wallets.passengerWallet(token)
                if (response.isSuccessful) {
                    // A null at any step of the chain, or a failed response, leaves the balance
                    // null or unchanged.
                    wallet = response.body()?.wallet?.balance?.toLong()
                }
            } catch (_: Exception) {
            }
        }
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The profile tab calls onLogout directly, without the confirmation sheet the
                // drawer uses.
                when (tab) {
                    "wallet" -> PassengerWalletTab(token = token, onBack = { tab = "home" })
                    "trips" -> PassengerTripsTab(token = token, onBack = { tab = "home" })
                    "support" -> PassengerSupportPage(onBack = { tab = "home" }, onOpenTrips = { tab = "trips" })
                    "settings" -> PassengerSettingsPage(onBack = { tab = "home" }, onOpenProfile = { tab = "profile" })
                    "profile" -> PassengerProfileTab(
                        token = token,
                        mobile = mobile,
                        onLogout = onLogout,
                        onOpenWallet = { tab = "wallet" },
                        onOpenHome = { tab = "home" },
                        onOpenTrips = { tab = "trips" },
                    )
                    else -> if (offline) {
                        PassengerOfflineScreen(onRetry = { offlineRetry++ }, onLoggedOut = onLogout)
                    } else {
                        PassengerHomeTab(
                            token = token,
                            vm = passengerViewModel,
                            origin = state.origin,
                            destination = state.dest,
                            originAddress = state.originAddress,
                            destAddress = state.destAddress,
                            fare = state.fare,
                            loading = state.loading,
                            message = state.message,
                            active = state.activeTrip,
                            driverLocation = state.driverLocation,
                            walletBalance = wallet,
                            onMapPoint = { lat, lng -> passengerViewModel.onMapClick(lat, lng) },
                            onOpenMenu = { drawerOpen = true },
                            onRequest = { passengerViewModel.requestTrip() },
                            onCancel = { passengerViewModel.cancelTrip() },
                            onFinish = { passengerViewModel.finishTrip() },
                            ratingSubmitting = state.ratingLoading,
                            ratingError = state.ratingError,
                            ratingDismissedTripId = state.ratingDismissedTripId,
                            onSubmit = { rating, comment -> passengerViewModel.submitRating(rating, comment) },
                            onDismissRating = { passengerViewModel.dismissRating() },
                            introSeen = introSeen,
                            onIntroSeen = { introSeen = true },
                            onOpenChat = {
                                chatOpen = true
                                passengerViewModel.markChatRead()
                            },
                        )
                    }
                }
            }
            // The bottom navigation shows only when isCargoApp() is true; the wallet tab
            // highlights the profile item.
            if (isCargoApp()) {
                BrandNavigation(
                    selected = if (tab == "wallet") "profile" else tab,
                    driver = false,
                    onSelect = { screen -> tab = screen },
                )
            }
        }

        // The card needs an accepted, arrived or started trip, a message to show and a closed
        // drawer. Opening it jumps to the home tab and opens the chat.
        if (state.activeTrip?.status in listOf("accepted", "arrived", "started") && incomingChatMessage != null && !drawerOpen) {
            IncomingTripMessageCard(
                senderLabel = "راننده",
                message = incomingChatMessage,
                onDismiss = { seenChatMessageId = incomingChatMessage.id },
                onOpen = {
                    tab = "home"
                    chatOpen = true
                    passengerViewModel.markChatRead()
                },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 86.dp, end = 16.dp),
            )
        }

        // A translucent scrim covers the screen behind the drawer, and tapping it closes the
        // drawer.
        if (drawerOpen) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable { drawerOpen = false },
            )
            val configuration = LocalConfiguration.current
            // The drawer is 86% of the screen width, capped at 360dp. Example: a 400dp screen
            // gives 344dp, and a 480dp screen would give 412.8dp, so it is capped to 360dp.
            val drawerWidth = (configuration.screenWidthDp * 0.86f).coerceAtMost(360f).dp
            PassengerDrawer(
                passengerName = profileName,
                activeTab = tab,
                onClose = { drawerOpen = false },
                onNavigate = { screen ->
                    tab = screen
                    drawerOpen = false
                },
                onLogout = {
                    drawerOpen = false
                    logoutSheetOpen = true
                },
                modifier = Modifier.align(Alignment.TopStart).fillMaxHeight().width(drawerWidth),
            )
        }
    }
    // Drawn after the Box, so the chat covers the tabs, the card and the drawer. It hides as soon
    // as activeTrip becomes null, even if chatOpen is still true.
    if (chatOpen && state.activeTrip != null) {
        val active = state.activeTrip!!
        ChatScreen(
            accent = PassengerDesign.blue,
            accentTint = PassengerDesign.soft,
            myRole = "passenger",
            otherPartyName = active.driver?.full_name ?: "راننده",
            messages = state.chatMessages,
            onSend = { passengerViewModel.sendChatMessage(it) },
            onDismiss = {
                chatOpen = false
            },
            background = Color.White,
            surfaceColor = Color(0xFFF3F5F7),
            textColor = PassengerDesign.ink,
            textMutedColor = PassengerDesign.muted,
            token = token,
            tripId = active.id,
        )
    }
}
