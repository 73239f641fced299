/*
 * Suspend calls, each taking a token, that fetch the profile or change its name.
 */
package ir.pelnenex.taxi

interface ProfileRepository {
    suspend fun getProfile(token: String): ApiOutcome<ProfileResponse>

    suspend fun updateProfileName(token: String, body: UpdateNameBody): ApiOutcome<Unit>
}
