package ir.pelnenex.taxi

/**
 * Only lat, lng and label are required; kind, heading and markerId have defaults.
 */
data class MapPoint(
    val lat: Double,
    val lng: Double,
    val label: String,
    val kind: PinKind = PinKind.GENERIC,
    // Optional bearing of the marker.
    val heading: Float? = null,
    // Optional stable identity of the marker.
    val markerId: String? = null,
)
