/*
 * Shows the logged-in driver's home flow: DriverHomeScreen loads the driver's review status
 * through refreshDriverStatus and picks one screen from the result: a spinner or connection
 * screen, the registration wizard, a blocked card, the rejection screen, a pending-review notice
 * or the full driver app. Every retry button calls the same local refreshDriverStatus wrapper,
 * which writes into the remembered state holders that the screen reads back on recomposition. A
 * token-scoped Mutex lets only one load run at a time, and the loading flag and error message come
 * from that single load. DriverBlockedCard and DriverStatusNotice share the same centred card
 * layout with retry and logout actions.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

@Composable
fun DriverHomeScreen(token: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Keyed on token, so the registration runs again only when a different session token arrives,
    // not on every recomposition.
    LaunchedEffect(token) {
        // Register the push token for this logged-in session.
        FcmTokenSync.onLoggedIn(context, token)
    }

    // rememberSaveable keeps the resubmission mode across configuration changes. The status
    // holders below use plain remember, so after a recreation they start empty and the status is
    // loaded again.
    var resubmitting by rememberSaveable { mutableStateOf(false) }
    val driverInfoState = remember { mutableStateOf<DriverStatusResponse?>(null) }
    var driverInfo by driverInfoState
    val hasProfileState = remember { mutableStateOf<Boolean?>(null) } // null=loading, false=404, true=exists
    var hasProfile by hasProfileState
    val scope = rememberCoroutineScope()
    // The initial value reads the current connectivity synchronously, so the first frame already
    // knows whether the device is offline before the flow emits.
    val deviceOffline by remember(context) { observeDeviceOffline(context) }
        .collectAsState(initial = isDeviceOffline(context))
    // Keyed on token, so a new session gets a fresh lock and loading flag, and a load still
    // holding the old session's lock cannot block the new one.
    val statusLoadMutex = remember(token) { Mutex() }
    val statusLoadingState = remember(token) { mutableStateOf(false) }
    var statusLoading by statusLoadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    val foreground = rememberForeground()

    // Local shorthand that binds this screen's state holders, so every retry callback below
    // triggers the same shared loader.
    suspend fun refreshDriverStatus() = refreshDriverStatus(
        statusLoadMutex, context, token, statusLoadingState, driverInfoState, hasProfileState, loadErrorState,
    )

    // Whenever token, connectivity or foreground changes, Compose cancels the running effect and
    // starts it again. Going offline or into the background therefore stops a load in progress,
    // and coming back triggers a fresh one.
    LaunchedEffect(token, deviceOffline, foreground) {
        if (deviceOffline || !foreground) return@LaunchedEffect
        refreshDriverStatus()
    }

    val statusError = driverStatusError(deviceOffline, loadError)
    // Requiring hasProfile to be known keeps this dialog from doubling the inline connection
    // screen shown while the first load is unresolved. Approved drivers get no dialog and receive
    // statusLoadFailed in the app shell instead.
    if (statusError != null && hasProfile != null && driverInfo?.status != "approved") {
        // Both dismiss paths are disabled and onDismissRequest does nothing, so the dialog stays
        // up until statusError becomes null through a successful reload or a return to
        // connectivity.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            DriverConnectionScreen(
                deviceOffline = deviceOffline,
                detail = statusError,
                loading = statusLoading,
                onRetry = { scope.launch { refreshDriverStatus() } },
            )
        }
    }

    when {
        // First load not finished — do not show register card (it may be a connection error).
        hasProfile == null -> {
            Box(
                modifier = Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A failed first load leaves hasProfile null, because refreshDriverStatus only
                // changes it on success or 404, so the error is shown here in place of the
                // spinner.
                if (statusError != null) {
                    DriverConnectionScreen(
                        deviceOffline = deviceOffline,
                        detail = statusError,
                        loading = statusLoading,
                        onRetry = { scope.launch { refreshDriverStatus() } },
                    )
                } else {
                    CircularProgressIndicator(color = PelnenexColors.driverPrimary)
                }
            }
        }
        // No driver profile yet → registration wizard
        hasProfile == false -> {
            DriverRegisterWizard(
                token = token,
                onRegistered = { scope.launch { refreshDriverStatus() } },
            )
        }
        // Registered but suspended
        driverInfo?.status == "suspended" -> {
            // Checked before the rejected and pending branches, so a suspended status shows the
            // blocked card even if a rejection reason is also present.
            DriverBlockedCard(
                reason = driverInfo?.block_reason,
                onRetry = { scope.launch { refreshDriverStatus() } },
                onLogout = onLogout,
            )
        }
        // Rejected: resubmit documents, check the status again, or logout.
        driverInfo?.status == "rejected" && !resubmitting -> {
            Column(Modifier.fillMaxSize()) {
                Text(
                    "درخواست ثبت‌نام تأیید نشد",
                    modifier = Modifier.padding(20.dp),
                    color = PelnenexColors.driverDanger,
                )
                // An absent rejection reason renders as an empty line rather than hiding the text.
                Text(
                    driverInfo?.rejection_reason ?: "",
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
                Button(
                    onClick = { resubmitting = true },
                    modifier = Modifier.padding(20.dp),
                ) {
                    Text("ویرایش و ارسال مجدد مدارک")
                }
                TextButton(
                    onClick = {
                        scope.launch { refreshDriverStatus() }
                    },
                ) {
                    Text("بررسی مجدد وضعیت")
                }
                TextButton(onClick = onLogout) {
                    Text("خروج")
                }
            }
        }
        // Reached after the resubmit button sets resubmitting. Clearing it on registration returns
        // to the status-driven branches once the reload finishes.
        driverInfo?.status == "rejected" && resubmitting -> {
            DriverRegisterWizard(
                token = token,
                onRegistered = {
                    resubmitting = false
                    scope.launch { refreshDriverStatus() }
                },
            )
        }
        // Registered but not yet approved → waiting for review
        driverInfo?.status != "approved" -> {
            // Also catches a null driverInfo: null?.status is null, which differs from "approved",
            // so a successful empty response lands here as well.
            DriverStatusNotice(
                icon = Icons.Default.HourglassEmpty,
                tint = PelnenexColors.driverWarning,
                title = "در انتظار بررسی مدارک",
                body = "مدارک شما در حال بررسی است. پس از تأیید، امکان دریافت سفر فعال می‌شود.",
                onRetry = { scope.launch { refreshDriverStatus() } },
                onLogout = onLogout,
            )
        }
        // Approved → full driver app
        else -> {
            // Reaching else means status equals "approved", which requires driverInfo to be
            // non-null, so the !! below cannot hit a null value.
            DriverAppShell(
                token = token,
                driverInfo = driverInfo!!,
                onLogout = onLogout,
                deviceOffline = deviceOffline,
                statusLoadFailed = loadError != null,
                onDriverStatusRetry = { scope.launch { refreshDriverStatus() } },
            )
        }
    }
}

/**
 * Shown for suspended drivers. The optional reason box appears only when reason is non-blank, and
 * the retry and logout actions are passed in by the caller.
 */
@Composable
fun DriverBlockedCard(reason: String?, onRetry: () -> Unit, onLogout: () -> Unit) {
    val primary = PelnenexColors.driverPrimary
    Box(
        modifier = Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 3.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 64dp circle uses the danger colour at 12% alpha behind a 32dp icon in the
                // full colour, the same pattern as DriverStatusNotice.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(PelnenexColors.driverDanger.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Block,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = PelnenexColors.driverDanger,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "حساب شما مسدود شده است",
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "در حال حاضر امکان آنلاین شدن و دریافت سفر را ندارید.",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                )
                // Null, empty or whitespace-only reasons skip the whole box, including its spacer,
                // so the layout does not leave a gap.
                if (!reason.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = PelnenexColors.driverDanger.copy(alpha = 0.07f),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                        ) {
                            Text("دلیل:", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(reason, color = PelnenexColors.driverText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                Text(
                    "برای پیگیری با پشتیبانی تماس بگیرید.",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Text("بررسی مجدد")
                }
                TextButton(onClick = onLogout) {
                    Text("خروج")
                }
            }
        }
    }
}

/**
 * Generic status card whose icon tint also colours the circle behind the icon. A null or blank
 * body is omitted together with its spacer.
 */
@Composable
fun DriverStatusNotice(
    icon: ImageVector,
    tint: Color,
    title: String,
    body: String?,
    onRetry: () -> Unit,
    onLogout: () -> Unit,
) {
    val primary = PelnenexColors.driverPrimary
    Box(
        modifier = Modifier.fillMaxSize().background(PelnenexColors.driverBg).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 3.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The background derives from tint at 12% alpha, so callers choose a single colour
                // for both the icon and its halo.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(tint.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = tint)
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    title,
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                if (!body.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        body,
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 13.5.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(18.dp))
                Button(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primary),
                ) {
                    Text("بررسی مجدد")
                }
                TextButton(onClick = onLogout) {
                    Text("خروج")
                }
            }
        }
    }
}

/**
 * Loads the driver's review status into the home screen's state; the RefreshDriverHome* wrappers
 * call it in this form too.
 */
internal suspend fun refreshDriverStatus(
    statusLoadMutex: Mutex,
    context: Context,
    token: String?,
    statusLoading: MutableState<Boolean>,
    driverInfo: MutableState<DriverStatusResponse?>,
    hasProfile: MutableState<Boolean?>,
    loadError: MutableState<String?>,
) {
    // tryLock does not suspend. If a load is already running, this call returns at once and does
    // nothing, so repeated retry taps or effect restarts do not stack requests.
    if (!statusLoadMutex.tryLock()) return
    // Set only after the lock is taken, so the flag always reflects the single load that holds the
    // lock.
    statusLoading.value = true
    try {
        // Runs before the request, so a connectivity failure is thrown here and reported through
        // the catch block below.
        checkLoginConnectivity(context)
        val resp = Repositories.drivers.driverStatus(token.orEmpty())
        // On success hasProfile becomes true and any earlier error is cleared, which removes the
        // connection dialog.
        if (resp.isSuccessful) {
            // A successful response with a null body leaves driverInfo null while hasProfile
            // is true. DriverHomeScreen's when then falls through to the pending-review notice.
            driverInfo.value = resp.body()
            hasProfile.value = true
            loadError.value = null
        } else if (resp.code() == 404) {
            hasProfile.value = false
            loadError.value = null
        }
        else {
            // Other status codes change only the error. hasProfile and driverInfo keep their
            // previous values, so a 500 after an earlier success keeps the last known screen with
            // the error dialog on top of it.
            loadError.value = "خطای سرور (${resp.code()}) در دریافت وضعیت راننده"
        }
    } catch (e: Exception) {
        // Cancellation must propagate. DriverHomeScreen's effect cancels a running refresh when token,
        // connectivity or foreground changes, and that must not show up as a connection error.
        // The finally block still releases the lock.
        if (e is CancellationException) throw e
        // Any other exception, thrown by the connectivity check or by the request, becomes a
        // user-facing message and sets statusError in the screen.
        loadError.value = loginConnectionMessage(context, e)
    } finally {
        // Runs on success, error and cancellation alike, so the loading flag is cleared and the
        // lock is freed for the next retry.
        statusLoading.value = false
        statusLoadMutex.unlock()
    }
}
