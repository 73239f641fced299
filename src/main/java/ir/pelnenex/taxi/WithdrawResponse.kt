/*
 * Every field is nullable, so a reply may carry any subset of them.
 */
package ir.pelnenex.taxi

data class WithdrawResponse(
    val message: String?,
    val withdrawal: WithdrawalItem?,
    val new_balance: Long?,
    val error: String?,
    val withdrawable: Long?
)
