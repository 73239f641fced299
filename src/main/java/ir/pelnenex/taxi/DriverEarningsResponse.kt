/*
 * Groups earnings for three periods with wallet balance, debt limit and current debt.
 */
package ir.pelnenex.taxi

data class DriverEarningsResponse(
    val today: EarningsPeriod,
    val week: EarningsPeriod,
    val total: EarningsPeriod,
    val wallet_balance: Long,
    val debt_limit: Long,
    val current_debt: Long
)
