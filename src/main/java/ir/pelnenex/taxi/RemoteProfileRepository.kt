/*
 * Forwards profile reads and name updates to ApiService, wrapping each response with asOutcome.
 */
package ir.pelnenex.taxi

/** Network-backed [ProfileRepository]. Authorization header built from [token]. */
class RemoteProfileRepository(
    private val api: ApiService,
) : ProfileRepository {

    override suspend fun getProfile(token: String) =
        api.getProfile(authorization(token)).asOutcome()

    /**
     * Only the token goes through authorization; the body is forwarded as given.
     */
    override suspend fun updateProfileName(token: String, body: UpdateNameBody) =
        api.updateProfileName(authorization(token), body).asOutcome()
}
