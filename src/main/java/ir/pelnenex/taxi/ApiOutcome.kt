/*
 * Flattens a Retrofit response into a status, body and error text, and formats auth tokens.
 */
package ir.pelnenex.taxi

import retrofit2.Response

data class ApiOutcome<T>(
    val statusCode: Int,
    val data: T?,
    val errorText: String? = null
) {
    val isSuccessful: Boolean get() = statusCode in 200..299
    fun body(): T? = data
    fun code(): Int = statusCode
    fun errorBody(): HttpFailureBody? = errorText?.let(::HttpFailureBody)
}

/**
 * Normalizes to one prefix: " Token  x " becomes "Token x", and a blank token gives an empty
 * string.
 */
fun authorization(token: String): String {
    val clean = token.trim().removePrefix("Token ").trim()
    return if (clean.isBlank()) "" else "Token $clean"
}

fun <T> Response<T>.asOutcome(): ApiOutcome<T> = ApiOutcome(
    statusCode = code(),
    data = body(),
    errorText = if (isSuccessful) null else errorBody()?.use { it.string() }
)
