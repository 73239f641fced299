/*
 * Request body holding only the top-up amount, as a Long.
 */
package ir.pelnenex.taxi

data class PassengerTopupBody(val amount: Long)
