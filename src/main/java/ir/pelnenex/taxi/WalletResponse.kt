package ir.pelnenex.taxi

/**
 * Names mirror the snake_case JSON keys; every nullable field may be missing, so readers need a
 * fallback.
 */
data class WalletResponse(
    val wallet: WalletInfo,
    val transactions: List<WalletTransactionItem>,
    val can_go_online: Boolean?,
    /** هنوز تراکنش قدیمی‌تری مانده — برای pagination. */
    val has_more: Boolean?,
    /** مبلغ قابل درخواست برای تسویه. */
    val withdrawable: Long?,
    /** کف مجاز درخواست تسویه. */
    val min_withdraw: Long?,
    val sheba_number: String?,
    val sheba_owner_name: String?,
    val bank_name: String?
)
