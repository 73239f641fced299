/*
 * Profile data in which both the name and the mobile may be null.
 */
package ir.pelnenex.taxi

data class ProfileResponse(val name: String?, val mobile: String?)
