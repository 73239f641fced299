package ir.pelnenex.taxi

/** Default map zoom level for a city view. */
const val DEFAULT_CITY_ZOOM = 16.0
