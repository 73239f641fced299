/*
 * Wraps body text privately, exposing it only through string().
 */
package ir.pelnenex.taxi

data class HttpFailureBody(private val text: String) {
    fun string(): String = text
}
