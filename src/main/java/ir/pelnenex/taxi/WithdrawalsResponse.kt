/*
 * Wraps a list of withdrawal records under a single withdrawals field.
 */
package ir.pelnenex.taxi

data class WithdrawalsResponse(
    val withdrawals: List<WithdrawalItem>,
)
