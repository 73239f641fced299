/*
 * Adapts WalletRepository to ApiService. Each method passes its token through authorization,
 * forwards its other arguments unchanged to the ApiService method of the same name, and converts
 * the result with asOutcome. The only state is the api reference, so this class imposes no call
 * order; any sequencing between calls is left to callers and the server.
 */
package ir.pelnenex.taxi

/** Driver and passenger wallet calls; each one sends the token as authorization and maps the response to an [ApiOutcome]. */
class RemoteWalletRepository(private val api: ApiService) : WalletRepository {
    /**
     * offset, limit and kind reach the API without checks or defaults, so a negative offset or a
     * zero limit is sent as given; passengerWallet pages the same way.
     */
    override suspend fun myWallet(token: String, offset: Int, limit: Int, kind: String): ApiOutcome<WalletResponse> =
        api.myWallet(authorization(token), offset, limit, kind).asOutcome()

    override suspend fun bankAccount(token: String): ApiOutcome<BankAccountResponse> =
        api.bankAccount(authorization(token)).asOutcome()

    /**
     * The body is forwarded as is; this class never validates request bodies.
     */
    override suspend fun saveBankAccount(token: String, body: BankAccountBody): ApiOutcome<BankAccountResponse> =
        api.saveBankAccount(authorization(token), body).asOutcome()

    override suspend fun requestWithdrawal(token: String, body: WithdrawRequestBody): ApiOutcome<WithdrawResponse> =
        api.requestWithdrawal(authorization(token), body).asOutcome()

    override suspend fun listWithdrawals(token: String): ApiOutcome<WithdrawalsResponse> =
        api.listWithdrawals(authorization(token)).asOutcome()

    /**
     * withdrawalId is not checked against listWithdrawals results here; an unknown id is passed
     * straight through.
     */
    override suspend fun cancelWithdrawal(token: String, withdrawalId: Int): ApiOutcome<WithdrawResponse> =
        api.cancelWithdrawal(authorization(token), withdrawalId).asOutcome()

    override suspend fun requestTopup(token: String, body: TopupRequestBody): ApiOutcome<TopupRequestResponse> =
        api.requestTopup(authorization(token), body).asOutcome()

    override suspend fun verifyTopup(token: String, body: TopupVerifyBody): ApiOutcome<TopupVerifyResponse> =
        api.verifyTopup(authorization(token), body).asOutcome()

    // ── Passenger wallet ────────────────
    override suspend fun passengerWallet(token: String, offset: Int, limit: Int, kind: String): ApiOutcome<PassengerWalletResponse> =
        api.passengerWallet(authorization(token), offset, limit, kind).asOutcome()
    /**
     * Passenger top-ups use their own body and response types, separate from the driver
     * requestTopup and verifyTopup calls.
     */
    override suspend fun passengerTopupRequest(token: String, body: PassengerTopupBody): ApiOutcome<PassengerTopupResponse> =
        api.passengerTopupRequest(authorization(token), body).asOutcome()
    override suspend fun passengerTopupVerify(token: String, body: PassengerTopupVerifyBody): ApiOutcome<PassengerTopupVerifyResponse> =
        api.passengerTopupVerify(authorization(token), body).asOutcome()
}
