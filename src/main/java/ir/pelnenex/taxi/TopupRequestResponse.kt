/*
 * Top-up reply; only payment_id is non-null, other fields may be absent.
 */
package ir.pelnenex.taxi

data class TopupRequestResponse(
    val message: String?,
    val payment_id: Int,
    val gateway_url: String?,
    val test_mode: Boolean?,
)
