package ir.pelnenex.taxi

data class ApiOutcome<T>(
    val statusCode: Int,
    val data: T?,
    val errorText: String? = null
) {
    /**
     * Any 2xx counts, so a 204 succeeds with null data.
     */
    val isSuccessful: Boolean get() = statusCode in 200..299
    fun body(): T? = data
    fun code(): Int = statusCode
    fun errorBody(): HttpFailureBody? = errorText?.let(::HttpFailureBody)
}
