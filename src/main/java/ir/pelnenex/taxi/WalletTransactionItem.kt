/*
 * Holds one wallet transaction row, listed in WalletResponse.transactions, with its amount and
 * resulting balance.
 */
package ir.pelnenex.taxi

data class WalletTransactionItem(
    val id: Int,
    val amount: Double,
    val kind: String,
    val kind_display: String?,
    val trip_code: String?,
    val balance_after: Double,
    val description: String?,
    val created_at: String?,
    val created_at_jalali: String?
)
