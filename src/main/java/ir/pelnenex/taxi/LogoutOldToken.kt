/*
 * Logs out an old token through the session repository and ignores any exception it throws.
 */
package ir.pelnenex.taxi

internal suspend fun logoutOldToken(oldToken: String) {
    try {
        Repositories.session.logout("Token $oldToken")
    } catch (_: Exception) {
        // Logout failures are ignored.
    }
}
