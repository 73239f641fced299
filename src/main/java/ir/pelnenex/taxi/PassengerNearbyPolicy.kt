package ir.pelnenex.taxi

/** Prefers a valid origin, then a fresh GPS fix when GPS is enabled. */
fun passengerNearbyCenter(
    origin: MapPoint?,
    gps: MapPoint?,
    gpsEnabled: Boolean,
    fixElapsedNanos: Long,
    nowElapsedNanos: Long,
): MapPoint? = when {
    // A valid origin wins regardless of GPS, and GPS must pass all three checks.
    origin?.takeIf { areValidCoordinates(it.lat, it.lng) } != null -> origin
    gps != null && gpsEnabled && areValidCoordinates(gps.lat, gps.lng)
        && isFreshGpsFix(fixElapsedNanos, nowElapsedNanos) -> gps
    else -> null
}
