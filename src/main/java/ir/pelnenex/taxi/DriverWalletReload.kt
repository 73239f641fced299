package ir.pelnenex.taxi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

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
