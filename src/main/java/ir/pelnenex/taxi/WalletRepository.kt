/*
 * Declares suspend wallet calls for drivers and passengers. Each call takes the auth token and
 * returns an ApiOutcome that wraps a typed response. Paged listings default to offset 0 and limit
 * 20, with an empty kind filter. Top-ups are split into a request call and a separate verify call.
 */
package ir.pelnenex.taxi

interface WalletRepository {
    suspend fun myWallet(
        token: String,
        offset: Int = 0,
        limit: Int = 20,
        kind: String = "",
    ): ApiOutcome<WalletResponse>

    suspend fun bankAccount(token: String): ApiOutcome<BankAccountResponse>
    suspend fun listWithdrawals(token: String): ApiOutcome<WithdrawalsResponse>
    suspend fun passengerWallet(
        token: String,
        offset: Int = 0,
        limit: Int = 20,
        kind: String = "",
    ): ApiOutcome<PassengerWalletResponse>

    suspend fun passengerTopupRequest(
        token: String,
        body: PassengerTopupBody,
    ): ApiOutcome<PassengerTopupResponse>

    suspend fun passengerTopupVerify(
        token: String,
        body: PassengerTopupVerifyBody,
    ): ApiOutcome<PassengerTopupVerifyResponse>

    suspend fun saveBankAccount(token: String, body: BankAccountBody): ApiOutcome<BankAccountResponse>
    suspend fun requestWithdrawal(token: String, body: WithdrawRequestBody): ApiOutcome<WithdrawResponse>
    suspend fun requestTopup(token: String, body: TopupRequestBody): ApiOutcome<TopupRequestResponse>
    suspend fun verifyTopup(token: String, body: TopupVerifyBody): ApiOutcome<TopupVerifyResponse>
    /**
     * The withdrawal is identified by its id alone, with no request body.
     */
    suspend fun cancelWithdrawal(token: String, withdrawalId: Int): ApiOutcome<WithdrawResponse>
}
