package ir.pelnenex.taxi

/**
 * Bundles volatile UI state.
 */
internal data class DriverLocalState(
    val myLocation: MapPoint? = null,
    val manualLocation: MapPoint? = null,
    val correctionMode: Boolean = false,
    val serviceAttached: Boolean = false,
    val ratingLoading: Boolean = false,
    val ratingError: String? = null,
    val onlineRejectedMsg: String? = null,
    val tripActionError: String? = null
)
