package ir.pelnenex.taxi

/**
 * Large system font or narrow width: stack ride offer actions vertically.
 */
internal fun taxiShahrStackOfferActions(widthDp: Float, fontScale: Float): Boolean =
    widthDp < 280f || fontScale >= 1.2f
