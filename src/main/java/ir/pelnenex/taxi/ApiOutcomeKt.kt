@file:JvmName("ApiOutcomeKt")

package ir.pelnenex.taxi

import retrofit2.Response

/**
 * " Token abc " gives "Token abc"; blank input gives "".
 */
fun authorization(token: String): String {
    val clean = token.trim().removePrefix("Token ").trim()
    return if (clean.isBlank()) "" else "Token $clean"
}

/**
 * The error body is read once, then closed, and only on failure.
 */
fun <T> Response<T>.asOutcome(): ApiOutcome<T> = ApiOutcome(
    statusCode = code(),
    data = body(),
    errorText = if (isSuccessful) null else errorBody()?.use { it.string() }
)
