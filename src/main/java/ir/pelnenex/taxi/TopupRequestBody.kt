/*
 * Payload holding the amount to request for a top-up, as a Long.
 */
package ir.pelnenex.taxi

data class TopupRequestBody(
    val amount: Long,
)
