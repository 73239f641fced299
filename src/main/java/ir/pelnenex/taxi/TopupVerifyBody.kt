/*
 * Verify payload holding only the payment_id, an Int like TopupRequestResponse's.
 */
package ir.pelnenex.taxi

data class TopupVerifyBody(
    val payment_id: Int,
)
