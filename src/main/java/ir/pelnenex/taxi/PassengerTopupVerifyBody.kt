/*
 * Request body naming the payment id to verify.
 */
package ir.pelnenex.taxi

data class PassengerTopupVerifyBody(val payment_id: Int)
