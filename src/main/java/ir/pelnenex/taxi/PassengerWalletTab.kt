/*
 * Shows the passenger's wallet balance, a transaction history that can be filtered by kind and
 * loaded in pages, and a top-up dialog. All fetching goes through loadPassengerWallet, which
 * writes into state holders owned by PassengerWalletTab. A generation counter makes it drop
 * responses that a newer reset load has overtaken, and it also re-checks the kind filter after the
 * request. A reload starts whenever refreshTick or kindFilter changes, because both are keys of
 * the loading effects. refreshTick is bumped by the refresh icon, the retry button and ON_RESUME
 * lifecycle events, and it is also handed to topUpPassengerWallet. "Load more" appends the next
 * page at offset txns.size, and PassengerTxnRow with paxTxnVisual turns each transaction into an
 * icon, colors and a signed amount.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** حداقل مبلغ شارژ کیف پول مسافر. */
private const val PAX_MIN_TOPUP = 10_000L

/**
 * Page size sent as limit. After a full first page, the next "load more" request asks for offset
 * 20, limit 20.
 */
private const val PAX_TXN_PAGE = 20

/** فیلترهای چیپ بالای لیست تراکنش‌ها. */
private val paxTxnFilters = listOf(
    "" to "همه",
    "topup" to "شارژ",
    "fare" to "کرایه سفر",
    "refund" to "برگشت وجه",
)

/**
 * تب «کیف پول» مسافر: موجودی، تاریخچه تراکنش‌ها با صفحه‌بندی و فیلتر نوع، و شارژ کیف پول.
 */
@Composable
fun PassengerWalletTab(token: String, onBack: () -> Unit = {}) {
    // Not keyed by token, so the counter keeps growing across tokens. Each reset load increments
    // it, which invalidates any request that started earlier.
    val generation = remember { mutableIntStateOf(0) }
    // Keyed by token, so a new token starts with a null balance. The states below that are not
    // keyed by token, such as the filter, survive a token change.
    val balance = remember(token) { mutableStateOf<Double?>(null) }
    // Holds the rows shown so far. A reset load clears it and each page is appended to it.
    val txns = remember(token) { mutableStateListOf<PassengerTxn>() }
    // Mirrors the server's has_more flag from the last applied page and decides whether the "load
    // more" button is shown.
    val hasMore = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    // An empty string means all kinds and is sent as the kind parameter; the other values come
    // from paxTxnFilters.
    val kindFilter = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the full-screen spinner. Each reset load sets it true
    // again, and the effects set it false after their load returns.
    val initialLoading = remember { mutableStateOf(true) }
    val showTopup = remember { mutableStateOf(false) }
    val topupLoading = remember { mutableStateOf(false) }
    val topupMessage = remember { mutableStateOf<String?>(null) }
    // A counter whose only job is to be a key: incrementing it restarts both LaunchedEffects
    // below.
    val refreshTick = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Runs on token change or refresh alongside the effect below. Only when recover returns true
    // does it start another reset load. That load increments the generation again, so whichever
    // reset started last is the only one whose response is applied.
    LaunchedEffect(token, refreshTick.value) {
        // اگر پرداخت معلقی بازیابی شد، داده‌ها دوباره بارگذاری می‌شوند.
        if (PendingWalletPayments.recover(context, token, true)) {
            loadPassengerWallet(txns, token, kindFilter, generation, initialLoading, hasMore, balance, errorMsg, reset = true)
            initialLoading.value = false
        }
    }
    // Changing the chip filter cancels the running coroutine of this effect and starts a fresh
    // reset load. The cancellation reaches loadPassengerWallet as a CancellationException, which
    // it rethrows.
    LaunchedEffect(token, refreshTick.value, kindFilter.value) {
        loadPassengerWallet(txns, token, kindFilter, generation, initialLoading, hasMore, balance, errorMsg, reset = true)
        initialLoading.value = false
    }
    // Each ON_RESUME bumps refreshTick and so reloads the wallet. addObserver replays lifecycle
    // events up to the owner's current state, so registering while the owner is already resumed
    // triggers one refresh at once.
    DisposableEffect(owner, token) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTick.value += 1
        }
        owner.lifecycle.addObserver(observer)
        // Removes the observer when the owner or token changes or the tab leaves composition, so
        // no stale observer keeps bumping the counter.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader(title = "کیف پول", onBack = onBack) {
            // Clears the last top-up message before triggering the same reload as a resume.
            IconButton(onClick = { topupMessage.value = null; refreshTick.value += 1 }) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
        }
        Spacer(Modifier.height(8.dp))
        when {
            // The full-screen spinner is shown only while nothing has loaded and there is no
            // error. Once a balance exists, a later reset load keeps the card visible while the
            // emptied list refills.
            initialLoading.value && balance.value == null && errorMsg.value == null -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = PassengerDesign.blue)
                }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // کارت موجودی
                item {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = PassengerDesign.blue,
                        shadowElevation = 1.dp,
                    ) {
                        Row(
                            modifier = Modifier.padding(22.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Box(
                                modifier = Modifier.size(50.dp).clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.2f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Icons.Filled.AccountBalanceWallet, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
                            }
                            Spacer(Modifier.width(16.dp))
                            Column(Modifier.weight(1f)) {
                                Text(text = "موجودی کیف پول", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                                Spacer(Modifier.height(4.dp))
                                // Null means no load has succeeded yet under this token, for
                                // example after a network error on first open.
                                val b = balance.value
                                Text(
                                    text = if (b == null) "دریافت نشده" else "${b.toMoney()} تومان",
                                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                            // The round plus button and the full-width button below both clear any
                            // previous message before opening the dialog.
                            Surface(
                                onClick = { topupMessage.value = null; showTopup.value = true },
                                modifier = Modifier.size(44.dp),
                                shape = CircleShape,
                                color = Color.White.copy(alpha = 0.2f),
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(Icons.Filled.Add, contentDescription = null, tint = Color.White)
                                }
                            }
                        }
                    }
                }
                item {
                    Button(
                        onClick = { topupMessage.value = null; showTopup.value = true },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PassengerDesign.blue),
                    ) { Text("شارژ کیف پول") }
                }

                // Shown in the list while a top-up message exists; topupMessage is also passed
                // into TopupDialog and handed to topUpPassengerWallet.
                topupMessage.value?.let { msg ->
                    item {
                        Surface(shape = RoundedCornerShape(13.dp), color = PassengerDesign.soft) {
                            Text(
                                text = msg,
                                modifier = Modifier.padding(13.dp).fillMaxWidth(),
                                color = PassengerDesign.blue, fontSize = 13.sp, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // The retry button bumps refreshTick, which restarts the reset load exactly like
                // the refresh icon.
                errorMsg.value?.let { msg ->
                    item {
                        PaxNotice(msg, error = true)
                        TextButton(onClick = { refreshTick.value += 1 }) { Text("تلاش دوباره") }
                    }
                }

                item {
                    Column(Modifier.padding(top = 6.dp)) {
                        Text(
                            text = "تاریخچه تراکنش\u200cها",
                            color = PassengerDesign.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A pill is selected when its kind equals the current filter. Tapping
                            // it sets kindFilter, which restarts the effect keyed on it.
                            paxTxnFilters.forEach { (kind, label) ->
                                PaxFilterPill(label, kindFilter.value == kind) { kindFilter.value = kind }
                            }
                        }
                    }
                }

                // The empty state needs a finished load and no error; otherwise a reset in
                // progress would briefly show "no transactions". The label differs between the
                // unfiltered and filtered cases.
                if (txns.isEmpty() && errorMsg.value == null && !initialLoading.value) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                            val label = if (kindFilter.value.isEmpty()) "هنوز تراکنشی نداری" else "تراکنشی از این نوع نیست"
                            Text(text = label, color = PassengerDesign.muted, fontSize = 14.sp)
                        }
                    }
                } else {
                    // Rows are indexed by position without keys, so appending a page simply adds
                    // indices at the end.
                    items(txns.size) { i -> PassengerTxnRow(txns[i]) }
                    if (hasMore.value) {
                        item {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        loadingMore.value = true
                                        loadPassengerWallet(txns, token, kindFilter, generation, initialLoading, hasMore, balance, errorMsg, reset = false)
                                        loadingMore.value = false
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !loadingMore.value,
                            ) {
                                if (loadingMore.value) {
                                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = PassengerDesign.blue, strokeWidth = 2.dp)
                                } else {
                                    Text("نمایش بیشتر", color = PassengerDesign.blue, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissal is blocked while a top-up is running, so the dialog stays open until
    // topUpPassengerWallet ends. Confirm also ignores repeat taps while loading.
    if (showTopup.value) {
        // The dialog receives topupMessage, so the result text that topUpPassengerWallet may write
        // is shown inside the open dialog.
        TopupDialog(
            loading = topupLoading.value,
            message = topupMessage.value,
            onDismiss = { if (!topupLoading.value) showTopup.value = false },
            onConfirm = { amount ->
                if (topupLoading.value) return@TopupDialog
                topupLoading.value = true
                topupMessage.value = null
                scope.launch { topUpPassengerWallet(token, amount, context, topupMessage, refreshTick, showTopup, topupLoading) }
            },
        )
    }
}

/**
 * Clears and restarts the list when reset is true, otherwise appends the page after the rows
 * already held. Because it reads the generation after its own increment, only the newest request
 * can apply its result. Example: a load-more captures generation 4, then a refresh makes it 5;
 * when the load-more response arrives, 4 ≠ 5 and nothing is appended. initialLoading is set true
 * here but never set false; the caller does that.
 */
internal suspend fun loadPassengerWallet(
    txns: SnapshotStateList<PassengerTxn>, token: String,
    kindFilter: MutableState<String>, generation: MutableIntState,
    initialLoading: MutableState<Boolean>, hasMore: MutableState<Boolean>,
    balance: MutableState<Double?>, errorMsg: MutableState<String?>,
    reset: Boolean,
) {
    // The filter is read once up front so it can be compared after the request returns; a changed
    // filter makes the response stale.
    val selectedKind = kindFilter.value
    if (reset) {
        // Incrementing before the capture below means this reset invalidates every earlier
        // in-flight request, including pending load-mores.
        generation.intValue += 1
        initialLoading.value = true
        txns.clear()
        hasMore.value = false
    }
    // پاسخ درخواست‌هایی که پس از آن درخواست تازه‌تری شروع شده نادیده گرفته می‌شود.
    val requestGeneration = generation.intValue
    try {
        // Reset always asks from 0. A load-more asks from the current row count, e.g. 40 after two
        // full pages.
        val offset = if (reset) 0 else txns.size
        val response = Repositories.wallets.passengerWallet(
            token, offset = offset, limit = PAX_TXN_PAGE, kind = selectedKind
        )
        // Drops the whole response, including the balance, if a newer reset started or the filter
        // changed while the request was in flight.
        if (requestGeneration != generation.intValue || selectedKind != kindFilter.value) return
        val body = response.body()
        if (response.isSuccessful && body != null) {
            balance.value = body.wallet.balance
            // Clears again so the list holds only this response's rows, even if rows were added
            // after the first clear while the request ran.
            if (reset) txns.clear()
            txns.addAll(body.transactions)
            // A null or false has_more both hide the load-more button.
            hasMore.value = body.has_more == true
            errorMsg.value = null
        } else {
            // A successful status with no parsable body gets a format message; any other status is
            // mapped from its HTTP code.
            errorMsg.value = if (response.isSuccessful) "پاسخ سرور با قالب اطلاعات اپ سازگار نیست."
                             else passengerDataHttpError(response.code())
        }
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation, such as an effect restart, stops the coroutine instead of
        // turning into an error message.
        throw cause
    } catch (e: Exception) {
        // Only the generation is checked here, not the filter, so a failing request from a
        // superseded reset does not overwrite the newer state.
        if (requestGeneration == generation.intValue) errorMsg.value = passengerDataException(e)
    }
}

/**
 * The selected pill is filled blue with bold white text and no shadow; the others use the card
 * color with a 1dp shadow.
 */
@Composable
private fun PaxFilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = if (selected) PassengerDesign.blue else PelnenexColors.paxCard,
        shadowElevation = if (selected) 0.dp else 1.dp,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) Color.White else PassengerDesign.ink,
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
internal fun PassengerTxnRow(txn: PassengerTxn) {
    // Zero counts as credit, so a zero amount shows with the "+" prefix and the success color.
    val isCredit = txn.amount >= 0
    // The icon and both colors come from the transaction kind; isCredit only decides the colors
    // for kinds that paxTxnVisual does not list.
    val (icon, tint, tintBg) = paxTxnVisual(txn.kind, isCredit)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = PelnenexColors.paxCard,
        border = BorderStroke(1.dp, PassengerDesign.line),
    ) {
        Row(
            modifier = Modifier.padding(14.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(tintBg),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Falls back to the raw kind string when the server sends no display label.
                Text(text = txn.kind_display ?: txn.kind, color = PassengerDesign.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                // Prefers the server's preformatted Jalali date and formats created_at only when
                // it is null.
                val date = txn.created_at_jalali ?: formatShortDate(txn.created_at)
                Text(
                    text = if (!txn.trip_code.isNullOrBlank()) "سفر ${txn.trip_code}  $date" else date,
                    color = PassengerDesign.muted, fontSize = 11.5.sp, maxLines = 1,
                )
            }
            // Credits get an explicit "+" here; for debits this code adds no sign and uses the
            // amount as formatted.
            Text(
                text = if (isCredit) "+${txn.amount.toMoney()}" else txn.amount.toMoney(),
                color = if (isCredit) PelnenexColors.paxSuccess else PassengerDesign.red,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** آیکون و رنگ هر نوع تراکنش مسافر. */
private fun paxTxnVisual(kind: String, isCredit: Boolean) = when (kind) {
    "topup" -> Triple(Icons.Filled.Add, PelnenexColors.paxOrigin, PelnenexColors.paxOriginTint)
    "fare" -> Triple(Icons.Filled.DirectionsCar, PelnenexColors.paxDest, PelnenexColors.paxDestTint)
    "refund" -> Triple(Icons.Filled.History, PelnenexColors.paxOrigin, PelnenexColors.paxOriginTint)
    else -> if (isCredit) Triple(Icons.Filled.Payments, PelnenexColors.paxOrigin, PelnenexColors.paxOriginTint)
            else Triple(Icons.Filled.Payments, PelnenexColors.paxDest, PelnenexColors.paxDestTint)
}

/** دیالوگ انتخاب مبلغ شارژ کیف پول. */
@Composable
private fun TopupDialog(
    loading: Boolean,
    message: String?,
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit,
) {
    // Remembered inside the dialog, which leaves composition when showTopup is false, so each
    // reopening starts with an empty field.
    val amountText = remember { mutableStateOf("") }
    // Preset amounts in toman; each one writes its digits straight into the text field.
    val presets = listOf(50_000L, 100_000L, 200_000L)
    // An empty field parses to 0, which keeps confirm disabled, since it needs at least
    // PAX_MIN_TOPUP, i.e. 10,000.
    val amount = amountText.value.toLongOrNull() ?: 0L
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { amountText.value.toLongOrNull()?.let(onConfirm) },
                enabled = !loading && amount >= PAX_MIN_TOPUP,
            ) {
                // The spinner replaces the label while a top-up runs, and the button is also
                // disabled.
                if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = PassengerDesign.blue, strokeWidth = 2.dp)
                else Text("پرداخت", color = PassengerDesign.blue, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
        title = { Text("شارژ کیف پول") },
        text = {
            Column {
                // A preset shows as selected only when the field text exactly equals its digits,
                // e.g. "100000"; a typed leading zero will not match it.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    presets.forEach { preset ->
                        val selected = amountText.value == preset.toString()
                        Surface(
                            onClick = { amountText.value = preset.toString() },
                            modifier = Modifier.weight(1f).padding(horizontal = 3.dp),
                            shape = RoundedCornerShape(10.dp),
                            color = if (selected) PassengerDesign.soft else Color.White,
                        ) {
                            // The label is the preset divided by 1000, e.g. 50,000 becomes "50
                            // هزار".
                            Text(
                                "${preset / 1000} هزار",
                                modifier = Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                                color = PassengerDesign.ink, fontSize = 12.5.sp, textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Input keeps only digits and at most 8 of them, so the largest value, 99,999,999,
                // always fits in a Long. The formatted amount under the field appears only when it
                // is above zero.
                OutlinedTextField(
                    value = amountText.value,
                    onValueChange = { amountText.value = it.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("مبلغ (تومان)") },
                    supportingText = {
                        if (amount > 0) Text("${amount.toMoney()} تومان", fontSize = 11.5.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = PassengerDesign.blue),
                )
                // Shows the message written while the dialog is open, under the amount field.
                if (message != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(text = message, color = PassengerDesign.blue, fontSize = 13.sp)
                }
            }
        },
    )
}
