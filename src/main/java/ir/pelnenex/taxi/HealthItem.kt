package ir.pelnenex.taxi

/**
 * One row of the app health screen; actionLabel and action are each optional independently.
 */
internal data class HealthItem(
    val title: String,
    val why: String,
    val status: HealthStatus,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null,
)
