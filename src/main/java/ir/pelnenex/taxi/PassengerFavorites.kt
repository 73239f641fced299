/*
 * Shows the passenger's three saved-place shortcuts and a full-screen offline state.
 * PaxFavoritePlaces loads a map from slot key to place on the IO dispatcher whenever the token or
 * a refresh counter changes. Tapping an empty slot opens a search dialog that saves the pick, and
 * tapping a filled slot opens a bottom sheet to use, edit or delete it. Every successful save or
 * delete bumps the counter, which reloads the map. Two nullable slot values pick which overlay is
 * open, and editing moves from the sheet to the dialog by clearing one and setting the other.
 * PassengerOfflineScreen offers retry and settings, plus a logout that clears local session state
 * when a token was stored.
 */
package ir.pelnenex.taxi

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The outer onPick is called only when the user picks a stored place from the sheet. Saving a
 * place through the search dialog stores it but never calls onPick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaxFavoritePlaces(token: String, center: MapPoint, originSelection: Boolean = false, onPick: (GeoPlace) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on token, so a new token resets the map to empty until the next load finishes. A slot
    // missing from the map reads as null, the same as a slot with no saved place.
    var places by remember(token) { mutableStateOf<Map<String, GeoPlace?>>(emptyMap()) }
    // Used only as a LaunchedEffect key. Incrementing it, for example from 0 to 1 after a save,
    // reruns the load once.
    var refresh by remember { mutableIntStateOf(0) }
    var searchSlot by remember { mutableStateOf<String?>(null) }
    var sheetSlot by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The first value of each pair is the key passed to loadPlaces, savePlace and clearPlace and
    // used to index places. List order sets the chip order.
    val slots = listOf("home" to "خانه", "work" to "محل کار", "favorite" to "منتخب")
    // When token or refresh changes, the running load is cancelled and a new one starts.
    LaunchedEffect(token, refresh) {
        try {
            places = withContext(Dispatchers.IO) { loadPlaces(slots, context) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure, places keeps its previous value and only the notice changes.
            notice = "مکان‌های ذخیره‌شده قابل دریافت نیستند."
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip has weight 1f, so the three chips split the row width equally.
        slots.forEach { (slot, label) ->
            Surface(
                onClick = {
                    if (places[slot] == null) {
                        searchSlot = slot
                    } else {
                        sheetSlot = slot
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, PassengerDesign.line),
            ) {
                Row(
                    Modifier.heightIn(min = 48.dp).padding(horizontal = 6.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any slot key other than home or work gets the star icon.
                    Icon(
                        when (slot) {
                            "home" -> Icons.Filled.Home
                            "work" -> Icons.Filled.Work
                            else -> Icons.Filled.StarBorder
                        },
                        null,
                        Modifier.size(18.dp),
                        tint = PassengerDesign.blue,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(label, color = PassengerDesign.ink, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
    // Shared by load and save failures, and cleared after a successful save or delete.
    notice?.let { PaxNotice(it, true) }
    // The slot is captured here, so the save below targets the chip that opened the dialog even if
    // searchSlot changes later.
    searchSlot?.let { slot ->
        PlaceSearchDialog(
            token = token,
            center = center,
            origin = originSelection,
            onDismiss = { searchSlot = null },
            onPick = { place ->
                scope.launch {
                    // The dialog stays open until savePlace succeeds. On failure, searchSlot is
                    // untouched, so the user can pick again while the exception message shows as
                    // the notice.
                    try {
                        savePlace(context, slot, place)
                        notice = null
                        refresh++
                        searchSlot = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        notice = e.message
                    }
                }
            },
        )
    }
    sheetSlot?.let { slot ->
        var confirmDelete by remember(slot) { mutableStateOf(false) }
        var deleting by remember(slot) { mutableStateOf(false) }
        var sheetError by remember(slot) { mutableStateOf<String?>(null) }
        // With skipPartiallyExpanded, the sheet opens straight to its full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                // Keep the sheet open while a delete is in progress
                if (deleting.not()) {
                    sheetSlot = null
                }
            },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 24.dp),
                horizontalAlignment = Alignment.Start,
            ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    when (slot) {
                        "home" -> Icons.Filled.Home
                        "work" -> Icons.Filled.Work
                        else -> Icons.Filled.StarBorder
                    },
                    null,
                    tint = PassengerDesign.blue,
                )
                Spacer(Modifier.width(10.dp))
                // In confirm mode the title becomes the delete question. Otherwise it is the
                // slot's label, and first always finds it because slot comes from slots.
                Text(
                    if (confirmDelete) "حذف مکان ذخیره‌شده؟" else slots.first { it.first == slot }.second,
                    Modifier.weight(1f),
                    color = PassengerDesign.ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Disabled during a delete, matching the dismiss guard, so the sheet cannot be
                // closed while clearPlace runs.
                IconButton(
                    onClick = { sheetSlot = null },
                    enabled = deleting.not(),
                ) {
                    Icon(Icons.Filled.Close, null)
                }
            }
            Spacer(Modifier.height(12.dp))
            // If the place is missing from the map, orEmpty shows an empty line instead of
            // failing.
            Text(places[slot]?.address.orEmpty(), color = PassengerDesign.ink, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                if (confirmDelete) "این مکان از فهرست همین دستگاه حذف می‌شود." else "ذخیره‌شده فقط در این دستگاه",
                color = PassengerDesign.muted,
                fontSize = 11.sp,
            )
            sheetError?.let { PaxNotice(it, true) }
            Spacer(Modifier.height(20.dp))
            // The sheet has two modes: confirm mode shows delete and cancel, and normal mode shows
            // use, edit and delete.
            if (confirmDelete) {
                Button(
                    onClick = {
                        if (deleting.not()) {
                            deleting = true
                            sheetError = null
                            scope.launch {
                                try {
                                    // On success the notice clears, the map reloads and the sheet
                                    // closes. On failure the sheet stays in confirm mode and shows
                                    // the message.
                                    clearPlace(context, slot)
                                    notice = null
                                    refresh++
                                    sheetSlot = null
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    sheetError = e.message
                                } finally {
                                    // Runs on success, failure and cancellation, so the buttons
                                    // never stay disabled once the coroutine ends.
                                    deleting = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    enabled = deleting.not(),
                    colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.red),
                    shape = PassengerDesign.radius,
                ) {
                    if (deleting) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("حذف مکان")
                    }
                }
                // Leaves confirm mode without closing the sheet.
                TextButton(
                    onClick = { confirmDelete = false },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = deleting.not(),
                ) {
                    Text("انصراف")
                }
            } else {
                // The label depends on originSelection. If the place has become null, the sheet
                // closes without calling onPick.
                PaxButton(
                    label = if (originSelection) "انتخاب به‌عنوان مبدأ" else "انتخاب به‌عنوان مقصد",
                    onClick = {
                        places[slot]?.let(onPick)
                        sheetSlot = null
                    },
                )
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Closes the sheet and opens the search dialog for the same slot, so the new
                    // pick is saved over the old one.
                    TextButton(
                        onClick = {
                            sheetSlot = null
                            searchSlot = slot
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text("ویرایش")
                    }
                    // Switches to confirm mode only; nothing is deleted until the red button is
                    // pressed.
                    TextButton(
                        onClick = { confirmDelete = true },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) {
                        Text("حذف")
                    }
                }
            }
            }
        }
    }
}

/**
 * The logout option depends on whether a token was stored when the screen was first composed.
 */
@Composable
fun PassengerOfflineScreen(onRetry: () -> Unit, onLoggedOut: () -> Unit = {}) {
    val context = LocalContext.current
    val viewModel = viewModel<SessionViewModels>()
    // Remembered without keys, so it is read once and changes only through this screen's own
    // logout.
    val loggedIn = remember { mutableStateOf(SessionStore.loadToken(context) != null) }
    var confirmLogout by remember { mutableStateOf(false) }
    var logoutError by remember { mutableStateOf<String?>(null) }
    if (confirmLogout) {
        PaxLogoutSheet(
            onDismiss = { confirmLogout = false },
            onConfirm = {
                try {
                    // The token is read before SessionStore.clear so the server-side logout
                    // receives the old token.
                    val token = SessionStore.loadToken(context)
                    token?.let {
                        // This call runs in its own IO scope, which is not tied to the screen, so
                        // it is neither awaited nor able to report a result here.
                        CoroutineScope(Dispatchers.IO).launch { logoutOldToken(it) }
                    }
                    // Local session, pending FCM token, view-model session and shown notifications
                    // are cleared together so no state of the old user remains.
                    // The pending FCM sync is dropped before SessionStore.clear(), as the app's logout does.
                    FcmTokenSync.clearPending(context)
                    // If any clearing step throws, the catch below closes the sheet and shows an
                    // error, and the steps already done stay done.
                    SessionStore.clear(context)
                    viewModel.forSession(null)
                    (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
                    confirmLogout = false
                    // Hides the logout button even if onLoggedOut does not leave the screen.
                    loggedIn.value = false
                    logoutError = null
                    // The app leaves the signed-out session for the login screen.
                    onLoggedOut()
                } catch (e: Exception) {
                    confirmLogout = false
                    logoutError = "خروج از این دستگاه انجام نشد؛ دوباره تلاش کنید."
                }
            },
        )
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A decorative circle with no content.
        Surface(Modifier.size(90.dp), shape = CircleShape, color = Color(0xFFFFEEEE)) {}
        Spacer(Modifier.height(24.dp))
        Text("اتصال اینترنت برقرار نیست", color = PassengerDesign.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            "شبکه را بررسی کنید و دوباره تلاش کنید. وضعیت سفر پس از اتصال از سرور دریافت می‌شود.",
            color = PassengerDesign.muted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(32.dp))
        PaxButton("تلاش مجدد", onClick = onRetry)
        Spacer(Modifier.height(8.dp))
        // Opens the system wireless settings screen with the platform intent action.
        PaxSecondary("تنظیمات اینترنت", onClick = {
            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        })
        // The logout option and its note appear only while a token is known to be stored.
        if (loggedIn.value) {
            Spacer(Modifier.height(16.dp))
            TextButton({ confirmLogout = true }) {
                Text("خروج")
            }
            Text(
                "لغو نشست در سرور هنگام قطع ارتباط تضمین نمی‌شود.",
                color = PassengerDesign.muted,
                fontSize = 11.sp,
            )
        }
        // Shown below the actions after a failed logout; a later successful logout clears it.
        logoutError?.let { PaxNotice(it, true) }
    }
}
