/*
 * Wraps a single error message string, which may be null.
 */
package ir.pelnenex.taxi

data class ApiError(
    val error: String?
)
