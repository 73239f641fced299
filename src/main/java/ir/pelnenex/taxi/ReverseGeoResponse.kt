package ir.pelnenex.taxi

/** Address for a reverse-geocoded lat/lng, if one was found. */
data class ReverseGeoResponse(val address: String?)
