/*
 * Builds the driver's wallet screen from one composable that keeps all its state in remembered
 * holders and redraws as server answers land in them. Loading runs in keyed effects: the balance
 * and ledger rerun on token, refreshKey or the kind filter, while payment recovery, withdrawals
 * and earnings rerun on token or refreshKey only. Bumping refreshKey is therefore how every retry,
 * resume and confirmed action asks for fresh data. The top-up, withdrawal and bank-account dialogs
 * each pair a show flag with a loading flag that refuses resubmits and dismissal while a request
 * runs. The suspend helpers write their outcome straight into the MutableStates they are handed,
 * and the private composables at the end only draw cards, notices and chips.
 */
package ir.pelnenex.taxi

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Chips above the driver's ledger: kind sent to the server and its label ("" is all). */
private val driverTxnFilters = listOf(
    "" to "همه",
    "topup" to "شارژ",
    "trip_income" to "درآمد سفر",
    "commission" to "کمیسیون",
    "withdraw" to "تسویه",
)

/**
 * The driver's wallet tab: balance, top-up, withdrawal requests and the payout account, and the
 * ledger paged and filtered by kind. Every change the server confirms bumps refreshKey, which
 * reloads the head, the first page and the withdrawals together.
 */
@Composable
fun DriverWalletTab(token: String) {
    // Counter of wallet loads: reload claims the next number, and only a load still holding the
    // latest number may mark the tab loaded.
    val walletGeneration = remember { mutableStateOf(0L) }
    // Keyed on token, so a different token starts with an empty ledger, as do the other
    // token-keyed holders below.
    val txns = remember(token) { mutableStateListOf<WalletTransactionItem>() }
    // Starts true so the empty ledger shows a spinner, not the "no transactions" text, before the
    // first load answers.
    val transactionsLoading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    // Server kind of the selected chip; "" selects all kinds, and any change restarts the wallet
    // load effect.
    val kindFilter = remember { mutableStateOf("") }
    // False until the first successful load, so a failed load never reads as a zero balance.
    val loaded = remember(token) { mutableStateOf(false) }
    // Zero-balance placeholder; the balance card shows its value only once loaded is true.
    val walletInfo = remember(token) { mutableStateOf(WalletInfo(0.0, null, null)) }
    // Starts true so the low-balance notice stays hidden until a load reports otherwise.
    val canGoOnline = remember { mutableStateOf(true) }
    // Limits shown in and enforced by WithdrawDialog; both start at 0 and are handed to
    // reloadWallet and loadWallet to fill.
    val withdrawable = remember { mutableStateOf(0L) }
    val minWithdraw = remember { mutableStateOf(0L) }
    // Payout account on file; a blank sheba means none is saved, which routes the withdraw action
    // through the bank dialog first.
    val savedSheba = remember { mutableStateOf("") }
    val savedOwner = remember { mutableStateOf("") }
    val savedBank = remember { mutableStateOf("") }
    val withdrawals = remember(token) { mutableStateListOf<WithdrawalItem>() }
    // True when the last withdrawals request failed; any list from an earlier success stays shown
    // beside the error.
    val withdrawalsError = remember { mutableStateOf(false) }
    // Last successful earnings reply; a later failure keeps it, so the card and its error line can
    // appear together.
    val earnings = remember(token) { mutableStateOf<DriverEarningsResponse?>(null) }
    val earningsError = remember { mutableStateOf(false) }
    // One-line success message shown above the ledger; cleared when a dialog opens or the refresh
    // icon is tapped.
    val banner = remember { mutableStateOf("") }
    // Each bump restarts every effect keyed on it, and restarting a LaunchedEffect cancels the run
    // still in flight.
    val refreshKey = remember { mutableStateOf(0) }

    // Each dialog has a show flag and a loading flag; while the loading flag is set, submit and
    // dismiss are ignored.
    val showTopup = remember { mutableStateOf(false) }
    val topupLoading = remember { mutableStateOf(false) }
    val showWithdraw = remember { mutableStateOf(false) }
    val withdrawLoading = remember { mutableStateOf(false) }
    // Refusal or connection text shown inside the withdrawal dialog; null shows none.
    val withdrawError = remember { mutableStateOf<String?>(null) }
    val showBank = remember { mutableStateOf(false) }
    val bankLoading = remember { mutableStateOf(false) }
    val bankError = remember { mutableStateOf<String?>(null) }
    // Set when "withdraw" found no account: saving one then goes on to the withdrawal dialog.
    val withdrawAfterBank = remember { mutableStateOf(false) }

    // Scope of this composition for dialog submits and "show more"; its jobs are cancelled when
    // the tab leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Claims a new generation before loading, so a slower earlier load that finishes later cannot
    // mark the tab loaded.
    suspend fun reload() {
        val generation = walletGeneration.value + 1
        walletGeneration.value = generation
        reloadWallet(
            generation, walletGeneration, txns, token, transactionsLoading, loadingMore, hasMore,
            errorMsg, kindFilter, walletInfo, canGoOnline, withdrawable, minWithdraw,
            savedSheba, savedOwner, savedBank,
        )
        // E.g. reload A takes 1 and reload B takes 2; when A returns, 1 ≠ 2, so only B may set
        // loaded, and only if errorMsg is empty.
        if (errorMsg.value.isEmpty() && generation == walletGeneration.value) loaded.value = true
    }

    // The filter is a key here, so picking a chip reloads the wallet; the recovery, withdrawals
    // and earnings effects leave it out and do not rerun.
    LaunchedEffect(token, refreshKey.value, kindFilter.value) { reload() }
    // A payment left open (gateway, app killed before verify) is verified on every open and
    // resume; when anything was pending the wallet is read again to show its result.
    LaunchedEffect(token, refreshKey.value) {
        // Only a true result from recover triggers a second reload, after the one the effect above
        // already started.
        if (PendingWalletPayments.recover(context, token, false)) reload()
    }
    // Withdrawals are fetched whole, not paged, and replace the list only when the reply is
    // successful and has a body.
    LaunchedEffect(token, refreshKey.value) {
        try {
            val response = Repositories.wallets.listWithdrawals(token)
            val body = response.body()
            // The error flag needs both success and a body, e.g. a 500 reply sets it and leaves
            // the previous list on screen.
            withdrawalsError.value = !(response.isSuccessful && body != null)
            if (body != null && response.isSuccessful) {
                withdrawals.clear()
                withdrawals.addAll(body.withdrawals)
            }
        } catch (e: CancellationException) {
            // Cancellation, from a key change or the tab leaving, must propagate rather than be
            // caught below as a load error.
            throw e
        } catch (e: Exception) {
            withdrawalsError.value = true
        }
    }
    LaunchedEffect(token, refreshKey.value) {
        try {
            val response = Repositories.drivers.driverEarnings(token)
            // A body on a failed response is dropped, so only a successful reply can replace the
            // shown earnings.
            val body = response.body()?.takeIf { response.isSuccessful }
            earningsError.value = body == null
            body?.let { earnings.value = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            earningsError.value = true
        }
    }
    // Coming back from the payment gateway resumes the activity, which reloads everything.
    DisposableEffect(lifecycleOwner, token) {
        // Lives per registration: a new lifecycleOwner or token registers a fresh observer, whose
        // first resume is skipped again.
        var first = true
        // Adding an observer to an already resumed lifecycle delivers ON_RESUME at once, which is
        // the resume the flag skips.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The first resume arrives with the tab itself, whose effects already load.
                if (!first) refreshKey.value += 1
                first = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Unregistering on dispose stops a gone tab's observer from still bumping refreshKey on
        // later resumes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Clears any old banner so a stale message does not sit under the newly opened dialog.
    val openTopup = { banner.value = ""; showTopup.value = true }
    // With no saved account it opens the bank dialog instead, flagging withdrawAfterBank so a
    // successful save continues to the withdrawal.
    val openWithdraw = {
        banner.value = ""
        withdrawError.value = null
        if (savedSheba.value.isBlank()) {
            withdrawAfterBank.value = true
            bankError.value = null
            showBank.value = true
        } else {
            showWithdraw.value = true
        }
    }

    Column(Modifier.fillMaxSize().background(PelnenexColors.driverBg)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, top = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "کیف پول",
                modifier = Modifier.weight(1f),
                color = PelnenexColors.driverText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            // Manual refresh clears the banner and bumps refreshKey, rerunning every keyed load at
            // once.
            IconButton(
                onClick = { banner.value = ""; refreshKey.value += 1 },
                content = ComposableSingletonsDriverWalletTab.refreshIcon,
            )
        }
        // Items are added conditionally, so the count and order of rows change with loading,
        // errors and data.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Surface(shape = RoundedCornerShape(18.dp), color = PelnenexColors.driverPrimary) {
                    Row(
                        Modifier.padding(20.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("موجودی کیف پول", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                if (loaded.value) "${walletInfo.value.balance.toMoney()} تومان" else "دریافت نشده",
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // Drawn only when the server sent a minimum and a load has succeeded;
                            // a null minimum hides the line.
                            walletInfo.value.minimum_balance?.takeIf { loaded.value }?.let { limit ->
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "حداقل موجودی مجاز: ${limit.toMoney()} تومان",
                                    color = Color.White.copy(alpha = 0.8f),
                                    fontSize = 11.5.sp,
                                )
                            }
                        }
                        // The round icon repeats the top-up action of the button row below.
                        Surface(
                            onClick = openTopup,
                            modifier = Modifier.size(44.dp),
                            shape = CircleShape,
                            color = Color.White.copy(alpha = 0.2f),
                            content = ComposableSingletonsDriverWalletTab.topUpIcon,
                        )
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = openTopup,
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
                        content = ComposableSingletonsDriverWalletTab.topUpButtonContent,
                    )
                    // Disabled until loaded, because openWithdraw picks between the bank and
                    // withdrawal dialogs from savedSheba, which is blank before any load.
                    OutlinedButton(
                        onClick = openWithdraw,
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(15.dp),
                        enabled = loaded.value,
                        content = ComposableSingletonsDriverWalletTab.withdrawButtonContent,
                    )
                }
            }
            // Follows the last good earnings, so it can sit directly above the error item that a
            // later failure adds.
            earnings.value?.let { item { EarningsCard(it) } }
            if (earningsError.value) {
                item { WalletLoadError("دریافت درآمد ممکن نشد") { refreshKey.value += 1 } }
            }
            // Needs a successful load and a false canGoOnline; with its initial true the notice
            // never shows before data arrives.
            if (loaded.value && !canGoOnline.value) {
                item {
                    WalletNotice(
                        "موجودی کیف پول کمتر از حد مجاز است؛ تا شارژ نشود امکان آنلاین شدن نیست.",
                        PelnenexColors.driverDanger,
                    )
                }
            }
            if (banner.value.isNotEmpty()) {
                item { WalletNotice(banner.value, PelnenexColors.driverPrimary) }
            }
            // Retry bumps refreshKey, so it reruns every keyed load, not only the wallet one that
            // failed.
            if (errorMsg.value.isNotEmpty()) {
                item {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                        Text(errorMsg.value, color = PelnenexColors.driverDanger, fontSize = 13.sp)
                        TextButton(
                            onClick = { refreshKey.value += 1 },
                            content = ComposableSingletonsDriverWalletTab.retryButtonContent,
                        )
                    }
                }
            }
            // Hidden before the first successful load, when savedSheba is still blank and the card
            // would show its no-account text.
            if (loaded.value) {
                item {
                    BankAccountCard(savedBank.value, savedSheba.value, savedOwner.value) {
                        // Editing from the card must not continue into a withdrawal, so the flag
                        // is cleared before opening.
                        withdrawAfterBank.value = false
                        bankError.value = null
                        showBank.value = true
                    }
                }
            }
            // The header appears for rows or for an error, so the retry line never stands without
            // its heading.
            if (withdrawals.isNotEmpty() || withdrawalsError.value) {
                item(content = ComposableSingletonsDriverWalletTab.withdrawalsHeader)
            }
            if (withdrawalsError.value) {
                item { WalletLoadError("دریافت درخواست‌های برداشت ممکن نشد") { refreshKey.value += 1 } }
            }
            // The row classes are called from a lambda: a class standing for a composable function
            // type has no Compose-shaped invoke for the list to call through.
            val withdrawalRow = WithdrawalItemContent(withdrawals, scope, token, banner, refreshKey)
            // One item per withdrawal, read by index from the same snapshot list the effect clears
            // and refills.
            items(withdrawals.size) { i -> withdrawalRow(this, i) }
            item {
                Column(Modifier.padding(top = 8.dp)) {
                    Text("تراکنش‌ها", color = PelnenexColors.driverText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping the chip already selected writes an equal value, which the state
                        // ignores, so no reload runs.
                        driverTxnFilters.forEach { (kind, label) ->
                            WalletFilterPill(label, kindFilter.value == kind) { kindFilter.value = kind }
                        }
                    }
                }
            }
            // Fills only the empty case: with an error and no rows the box stays blank, leaving
            // the message above as the only text.
            if (txns.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        when {
                            transactionsLoading.value -> CircularProgressIndicator(color = PelnenexColors.driverPrimary)
                            // An error is shown above; an empty list must not read as "no transactions".
                            errorMsg.value.isEmpty() -> Text(
                                if (kindFilter.value.isEmpty()) "هنوز تراکنشی نداری" else "تراکنشی از این نوع نیست",
                                color = PelnenexColors.driverTextMuted,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
            }
            // Like withdrawalRow, built on each composition of the list content and called by
            // index.
            val txnRow = WalletTransactionContent(txns)
            items(txns.size) { i -> txnRow(this, i) }
            // The "show more" button is offered only when loadingMore is false, hasMore is true
            // and at least one row is shown.
            if (loadingMore.value) {
                item(content = ComposableSingletonsDriverWalletTab.loadingMoreIndicator)
            } else if (hasMore.value && txns.isNotEmpty()) {
                item {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // addMode = true asks for an append under the current filter; it
                                // passes walletGeneration as is instead of claiming a new number
                                // as reload does.
                                loadWallet(
                                    txns, token, walletGeneration, transactionsLoading, loadingMore, hasMore,
                                    errorMsg, kindFilter, walletInfo, canGoOnline, withdrawable, minWithdraw,
                                    savedSheba, savedOwner, savedBank, addMode = true,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("نمایش بیشتر", color = PelnenexColors.driverPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    if (showTopup.value) {
        TopupAmountDialog(
            loading = topupLoading.value,
            onSubmit = { amount ->
                if (!topupLoading.value) {
                    // Set before launching, so a second tap in the same frame is already refused
                    // by the check above.
                    topupLoading.value = true
                    // The dialog and loading flags go along with the request; nothing here resets
                    // them after it returns.
                    scope.launch { topUpDriverWallet(token, amount, context, banner, refreshKey, showTopup, topupLoading) }
                }
            },
            onDismiss = { if (!topupLoading.value) showTopup.value = false },
        )
    }
    // Limits and account come from the last wallet load, with only the sheba's digits passed, e.g.
    // "IR12 34" becomes "1234"; changing account closes this dialog and opens the bank one with
    // withdrawAfterBank set.
    if (showWithdraw.value) {
        WithdrawDialog(
            withdrawable = withdrawable.value,
            minWithdraw = minWithdraw.value,
            bankName = savedBank.value,
            shebaDigits = savedSheba.value.filter(Char::isDigit),
            ownerName = savedOwner.value,
            loading = withdrawLoading.value,
            error = withdrawError.value,
            onSubmit = { amount ->
                if (!withdrawLoading.value) {
                    // Cleared on submit so the previous refusal is not shown while this request is
                    // pending.
                    withdrawLoading.value = true
                    withdrawError.value = null
                    scope.launch {
                        requestWithdraw(token, amount, banner, withdrawError, refreshKey, showWithdraw)
                        // Reset whatever the outcome, so a refused request leaves the dialog open
                        // and ready for another try.
                        withdrawLoading.value = false
                    }
                }
            },
            onChangeAccount = {
                showWithdraw.value = false
                withdrawAfterBank.value = true
                bankError.value = null
                showBank.value = true
            },
            onDismiss = { if (!withdrawLoading.value) showWithdraw.value = false },
        )
    }
    // Prefilled from the saved account; a failed save keeps the dialog open with bankError shown.
    if (showBank.value) {
        BankAccountDialog(
            initialSheba = savedSheba.value,
            initialOwner = savedOwner.value,
            loading = bankLoading.value,
            error = bankError.value,
            onSubmit = { sheba, ownerName ->
                if (!bankLoading.value) {
                    bankLoading.value = true
                    bankError.value = null
                    scope.launch {
                        // saveBank writes the saved fields and bankError itself and returns only
                        // whether the server accepted the account.
                        val saved = saveBank(token, sheba, ownerName, bankError, savedSheba, savedOwner, savedBank)
                        bankLoading.value = false
                        if (saved) {
                            showBank.value = false
                            banner.value = "حساب بانکی ذخیره شد"
                            // A save that began from withdraw goes straight on to the withdrawal
                            // dialog, now with an account on file.
                            if (withdrawAfterBank.value) showWithdraw.value = true
                            // Cleared after use so a later edit from the card does not also open a
                            // withdrawal.
                            withdrawAfterBank.value = false
                        }
                    }
                }
            },
            onDismiss = {
                if (!bankLoading.value) {
                    showBank.value = false
                    // Cancelling the bank step also drops the withdrawal that was waiting on it.
                    withdrawAfterBank.value = false
                }
            },
        )
    }
}

/** Sends a withdrawal; the server re-checks the range and its refusal text lands in the dialog. */
private suspend fun requestWithdraw(
    token: String,
    amount: Long,
    banner: MutableState<String>,
    error: MutableState<String?>,
    refreshKey: MutableState<Int>,
    showWithdraw: MutableState<Boolean>,
) {
    try {
        val response = Repositories.wallets.requestWithdrawal(token, WithdrawRequestBody(amount))
        if (response.isSuccessful) {
            // The server's message is preferred; a success with no body falls back to the fixed
            // text.
            banner.value = response.body()?.message ?: "درخواست تسویه ثبت شد"
            showWithdraw.value = false
            // Bumping refreshKey reloads balance, ledger and withdrawals so the new request shows
            // up.
            refreshKey.value = refreshKey.value + 1
        } else {
            // The error body is read once and passed to serverError; when that yields null the
            // generic text is used.
            error.value = serverError(response.errorBody()?.string()) ?: "ثبت درخواست ممکن نشد"
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the scope ends the request quietly instead of showing a
        // connection error.
        throw e
    } catch (e: Exception) {
        // Every other exception counts as no connection, and the dialog stays open for another
        // try.
        error.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
    }
}

/** Saves the payout account; the bank name comes back from the server, read off the sheba. */
private suspend fun saveBank(
    token: String,
    sheba: String,
    ownerName: String,
    error: MutableState<String?>,
    savedSheba: MutableState<String>,
    savedOwner: MutableState<String>,
    savedBank: MutableState<String>,
): Boolean {
    try {
        val response = Repositories.wallets.saveBankAccount(token, BankAccountBody(sheba, ownerName))
        val body = response.body()
        if (response.isSuccessful) {
            // The server's stored values win; with no body the submitted values are kept, e.g. a
            // null body leaves savedSheba as typed.
            savedSheba.value = body?.sheba_number ?: sheba
            savedOwner.value = body?.sheba_owner_name ?: ownerName
            // No bank name from the server leaves it blank, and BankAccountCard then shows its
            // generic account label.
            savedBank.value = body?.bank_name.orEmpty()
            return true
        }
        // Reached only on a non-success reply; it sets the dialog error and falls through to
        // return false.
        error.value = serverError(response.errorBody()?.string()) ?: "ذخیره‌ی حساب ممکن نشد"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
    }
    // Both the refused and the exception path end here, so the caller keeps the bank dialog open.
    return false
}

/**
 * Summary of the payout account with one button; a blank sheba picks the empty layout and the
 * "register" label, otherwise the details and "edit".
 */
@Composable
private fun BankAccountCard(bank: String, sheba: String, owner: String, onEdit: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = PelnenexColors.driverCard, shadowElevation = 1.dp) {
        Row(Modifier.padding(14.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.AccountBalance, contentDescription = null, tint = PelnenexColors.driverPrimaryDark)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                if (sheba.isBlank()) {
                    Text("حساب بانکی ثبت نشده", color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
                } else {
                    Text(bank.ifBlank { "حساب بانکی" }, color = PelnenexColors.driverText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Prefixes IR to the sheba's digits only, e.g. a stored "IR 12-34" shows as
                    // IR1234.
                    Text("IR${sheba.filter(Char::isDigit)}", color = PelnenexColors.driverTextMuted, fontSize = 11.5.sp)
                    if (owner.isNotBlank()) Text(owner, color = PelnenexColors.driverTextMuted, fontSize = 11.5.sp)
                }
            }
            TextButton(onClick = onEdit) {
                Text(if (sheba.isBlank()) "ثبت حساب" else "ویرایش", color = PelnenexColors.driverPrimary, fontSize = 12.5.sp)
            }
        }
    }
}

/** The server's earnings: trips, fares, commission and net for today, the last 7 days and all time. */
@Composable
private fun EarningsCard(earnings: DriverEarningsResponse) {
    Surface(shape = RoundedCornerShape(14.dp), color = PelnenexColors.driverCard, shadowElevation = 1.dp) {
        Column(Modifier.padding(14.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("درآمد", color = PelnenexColors.driverText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Each period gets two lines, and trip counts pass through the same toMoney formatter
            // as the amounts.
            listOf("امروز" to earnings.today, "۷ روز اخیر" to earnings.week, "از ابتدا" to earnings.total).forEach { (label, period) ->
                Column {
                    Text(
                        "$label: ${period.trips.toMoney()} سفر • خالص ${period.net.toMoney()} تومان",
                        color = PelnenexColors.driverText,
                        fontSize = 13.sp,
                    )
                    Text(
                        "کرایه ${period.gross.toMoney()} • کمیسیون ${period.commission.toMoney()}",
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 11.5.sp,
                    )
                }
            }
        }
    }
}

/** A part of the tab that could not be loaded, with its retry. */
@Composable
private fun WalletLoadError(text: String, onRetry: () -> Unit) {
    // The retry lambda is supplied by the caller; every use in this tab bumps refreshKey.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = PelnenexColors.driverDanger, fontSize = 13.sp)
        TextButton(onClick = onRetry, content = ComposableSingletonsDriverWalletTab.loadErrorRetryButtonContent)
    }
}

/**
 * A card of one line of text whose color carries its tone: danger for the low-balance warning,
 * primary for banners.
 */
@Composable
private fun WalletNotice(text: String, color: Color) {
    Surface(shape = RoundedCornerShape(13.dp), color = PelnenexColors.driverCard, shadowElevation = 1.dp) {
        Text(text, Modifier.padding(13.dp).fillMaxWidth(), color = color, fontSize = 13.sp)
    }
}

/**
 * A rounded filter chip; the selected one is filled with the primary color, raised higher and
 * written in white.
 */
@Composable
private fun WalletFilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the chip's ends are fully round at any width.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (selected) PelnenexColors.driverPrimary else Color.White,
        shadowElevation = if (selected) 3.dp else 1.dp,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (selected) Color.White else PelnenexColors.driverTextMuted,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
