/*
 * Pairs wallet info with its transaction list; has_more may be null.
 */
package ir.pelnenex.taxi

data class PassengerWalletResponse(
    val wallet: PassengerWalletInfo,
    val transactions: List<PassengerTxn>,
    val has_more: Boolean?
)
