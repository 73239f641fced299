/*
 * One wallet transaction: its amount, kind, the balance after it, and optional text, trip and
 * timestamp fields.
 */
package ir.pelnenex.taxi

data class PassengerTxn(
    val amount: Double,
    val kind: String,
    val kind_display: String?,
    val trip_code: String?,
    val balance_after: Double,
    val description: String?,
    val created_at: String?,
    val created_at_jalali: String?
)
