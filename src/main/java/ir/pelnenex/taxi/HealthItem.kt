package ir.pelnenex.taxi

/**
 * Private to this file; actionLabel and action are each optional independently.
 */
private data class HealthItem(
    val title: String,
    val why: String,
    val status: HealthStatus,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null,
)
