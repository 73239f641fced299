/*
 * Wallet balance, where the minimum balance and update time may be null.
 */
package ir.pelnenex.taxi

data class WalletInfo(val balance: Double, val minimum_balance: Double?, val updated_at: String?)
