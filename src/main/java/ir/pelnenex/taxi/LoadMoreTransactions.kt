/*
 * Runs loadPassengerWallet with reset set to false and passes every other state holder through
 * unchanged. The loadingMore flag stays true while that call suspends.
 */
package ir.pelnenex.taxi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun loadMoreTransactions(
    loadingMore: MutableState<Boolean>,
    txns: SnapshotStateList<PassengerTxn>,
    token: String,
    kindFilter: MutableState<String>,
    generation: MutableIntState,
    initialLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    balance: MutableState<Double?>,
    errorMsg: MutableState<String?>,
) {
    // Set before the suspending call, so observers see loading for the whole time the call runs.
    loadingMore.value = true
    loadPassengerWallet(
        txns = txns,
        token = token,
        kindFilter = kindFilter,
        generation = generation,
        initialLoading = initialLoading,
        hasMore = hasMore,
        balance = balance,
        errorMsg = errorMsg,
        reset = false
    )
    // Reached only once loadPassengerWallet has returned normally.
    loadingMore.value = false
}
