/*
 * Holds a single payment method string in the payment_method field.
 */
package ir.pelnenex.taxi

data class PaymentMethodBody(val payment_method: String)
