/*
 * Holds a top-up verification result; every field is nullable, so any may be absent.
 */
package ir.pelnenex.taxi

data class TopupVerifyResponse(
    val message: String?,
    val amount: Double?,
    val new_balance: Double?,
    val can_go_online: Boolean?,
    val error: String?
)
