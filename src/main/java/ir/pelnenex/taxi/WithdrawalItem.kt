/*
 * Holds one withdrawal record as plain values; only id, amount and status are non-null, so every
 * other field may be absent.
 */
package ir.pelnenex.taxi

data class WithdrawalItem(
    val id: Int,
    val amount: Double,
    val sheba_number: String?,
    val sheba_owner_name: String?,
    val bank_name: String?,
    val status: String,
    val status_display: String?,
    val admin_note: String?,
    val ref_id: String?,
    val created_at: String?,
    val created_at_jalali: String?,
    val decided_at: String?,
    val decided_at_jalali: String?,
)
