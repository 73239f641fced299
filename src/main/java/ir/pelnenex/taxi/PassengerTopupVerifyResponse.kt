/*
 * Verification reply whose message and new balance may both be null.
 */
package ir.pelnenex.taxi

data class PassengerTopupVerifyResponse(val message: String?, val new_balance: Long?)
