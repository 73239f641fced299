/*
 * A locked payment allows only wallet to cash, and recovery retries any non-4xx status plus 408
 * and 429.
 */
package ir.pelnenex.taxi

fun canChooseTripPayment(next: String, current: String, locked: Boolean): Boolean =
    !locked || current == "wallet" && next == "cash"

fun shouldRetryTripRecovery(status: Int): Boolean = status !in 400..499 || status == 408 || status == 429
