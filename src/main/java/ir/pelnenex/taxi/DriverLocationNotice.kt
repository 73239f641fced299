package ir.pelnenex.taxi

/**
 * The title, message and action strings are display text; target decides the action's effect.
 */
internal data class DriverLocationNotice(
    val title: String,
    val message: String,
    val action: String,
    val target: DriverLocationAction,
)
