package ir.pelnenex.taxi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-local record of the bearer token that was explicitly rejected. */
object SessionEvents {
    private val rejected = MutableStateFlow<String?>(null)
    val invalidToken: StateFlow<String?> = rejected.asStateFlow()

    /**
     * Keeps only the latest rejection, stored without the "Token " prefix or surrounding
     * whitespace.
     */
    fun reject(token: String) {
        rejected.value = token.removePrefix("Token ").trim()
    }

    fun reset() {
        rejected.value = null
    }
}
