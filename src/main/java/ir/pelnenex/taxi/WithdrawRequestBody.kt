package ir.pelnenex.taxi

/**
 * Withdraw request body. `sheba` and `owner_name` are optional.
 */
data class WithdrawRequestBody(
    val amount: Long,
    val sheba: String? = null,
    val owner_name: String? = null
)
