package ir.pelnenex.taxi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException

/**
 * Reloads the wallet for one load generation. A call whose generation is no longer current returns
 * before touching any state.
 */
internal suspend fun reloadWallet(
    generation: Long,
    walletGeneration: MutableState<Long>,
    txns: SnapshotStateList<WalletTransactionItem>,
    token: String,
    transactionsLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    kindFilter: MutableState<String>,
    walletInfo: MutableState<WalletInfo>,
    canGoOnline: MutableState<Boolean>,
    withdrawable: MutableState<Long>,
    minWithdraw: MutableState<Long>,
    savedSheba: MutableState<String>,
    savedOwner: MutableState<String>,
    savedBank: MutableState<String>,
) {
    // A newer load has started since this one was scheduled.
    if (generation != walletGeneration.value) return
    try {
        loadWallet(
            txns = txns,
            token = token,
            walletGeneration = walletGeneration,
            transactionsLoading = transactionsLoading,
            loadingMore = loadingMore,
            hasMore = hasMore,
            errorMsg = errorMsg,
            kindFilter = kindFilter,
            walletInfo = walletInfo,
            canGoOnline = canGoOnline,
            withdrawable = withdrawable,
            minWithdraw = minWithdraw,
            savedSheba = savedSheba,
            savedOwner = savedOwner,
            savedBank = savedBank,
            addMode = false,
        )
    } finally {
        // Only the load that still owns the current generation may clear loadingMore, so a stale
        // reload cannot hide a newer load's indicator. Runs even if loadWallet throws or is
        // cancelled.
        if (generation == walletGeneration.value) {
            loadingMore.value = false
        }
    }
}

/** Transactions per page of the driver's wallet. */
private const val WALLET_PAGE = 20

/**
 * Loads the driver's wallet head and one page of transactions for the current kind filter:
 * addMode = false replaces the list with the first page, addMode = true appends the page that
 * follows the rows already held. A reply is dropped when a newer reset load began (the
 * generation moved) or the filter changed while it was in flight, so a stale page never mixes into
 * the list.
 */
internal suspend fun loadWallet(
    txns: SnapshotStateList<WalletTransactionItem>,
    token: String,
    walletGeneration: MutableState<Long>,
    transactionsLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    kindFilter: MutableState<String>,
    walletInfo: MutableState<WalletInfo>,
    canGoOnline: MutableState<Boolean>,
    withdrawable: MutableState<Long>,
    minWithdraw: MutableState<Long>,
    savedSheba: MutableState<String>,
    savedOwner: MutableState<String>,
    savedBank: MutableState<String>,
    addMode: Boolean,
) {
    val generation = walletGeneration.value
    val kind = kindFilter.value
    if (addMode) loadingMore.value = true else transactionsLoading.value = true
    try {
        val offset = if (addMode) txns.size else 0
        val response = Repositories.wallets.myWallet(token, offset = offset, limit = WALLET_PAGE, kind = kind)
        if (generation != walletGeneration.value || kind != kindFilter.value) return
        val body = response.body()
        if (response.isSuccessful && body != null) {
            walletInfo.value = body.wallet
            // A server that says nothing about going online does not block it here; the driver
            // channel still has the last word.
            canGoOnline.value = body.can_go_online != false
            withdrawable.value = body.withdrawable ?: 0L
            minWithdraw.value = body.min_withdraw ?: 0L
            savedSheba.value = body.sheba_number.orEmpty()
            savedOwner.value = body.sheba_owner_name.orEmpty()
            savedBank.value = body.bank_name.orEmpty()
            if (!addMode) txns.clear()
            txns.addAll(body.transactions)
            hasMore.value = body.has_more == true
            errorMsg.value = ""
        } else {
            errorMsg.value = serverError(response.errorBody()?.string())
                ?: "دریافت کیف پول ممکن نشد (کد ${response.code()})"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (generation == walletGeneration.value) errorMsg.value = "ارتباط برقرار نشد؛ دوباره تلاش کنید."
    } finally {
        // Only the load that still owns the generation clears its flag; a newer load set its own.
        if (generation == walletGeneration.value) {
            if (addMode) loadingMore.value = false else transactionsLoading.value = false
        }
    }
}
