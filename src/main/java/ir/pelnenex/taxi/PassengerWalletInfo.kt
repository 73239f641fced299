/*
 * Current wallet balance with an optional update timestamp string.
 */
package ir.pelnenex.taxi

data class PassengerWalletInfo(
    val balance: Double,
    val updated_at: String?
)
