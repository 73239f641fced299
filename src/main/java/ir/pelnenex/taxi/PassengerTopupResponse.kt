/*
 * Top-up reply with payment id, an optional gateway URL and a test-mode flag.
 */
package ir.pelnenex.taxi

data class PassengerTopupResponse(val payment_id: Int, val gateway_url: String?, val test_mode: Boolean)
