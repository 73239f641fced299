/*
 * Decides which driver position counts and whether a GPS reading is acceptable. A valid manual
 * point wins over GPS unless strict GPS is required, and dispatch gets no point while location is
 * disabled.
 */
package ir.pelnenex.taxi

fun areValidCoordinates(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0

/**
 * An invalid manual point falls back to GPS, and the result is null when neither point is valid.
 */
fun effectiveDriverPoint(manual: MapPoint?, gps: MapPoint?): MapPoint? =
    manual?.takeIf { areValidCoordinates(it.lat, it.lng) }
        ?: gps?.takeIf { areValidCoordinates(it.lat, it.lng) }

fun operationalDriverPoint(manual: MapPoint?, gps: MapPoint?, strictGps: Boolean): MapPoint? =
    if (strictGps) gps?.takeIf { areValidCoordinates(it.lat, it.lng) }
    else effectiveDriverPoint(manual, gps)

fun isUsableAccuracy(accuracy: Float): Boolean =
    accuracy.isFinite() && accuracy > 0f && accuracy <= 100f

fun dispatchDriverPoint(
    manual: MapPoint?,
    gps: MapPoint?,
    locationEnabled: Boolean,
    strictGps: Boolean = false
): MapPoint? = if (!locationEnabled) null else operationalDriverPoint(manual, gps, strictGps)

fun validLocationAge(ageSeconds: Double): Boolean =
    ageSeconds.isFinite() && ageSeconds >= 0.0 && ageSeconds <= 30.0

fun isFreshGpsFix(fixElapsedNanos: Long, nowElapsedNanos: Long): Boolean {
    // A negative timestamp, or one later than now, counts as stale.
    if (fixElapsedNanos < 0L || fixElapsedNanos > nowElapsedNanos) return false
    val ageNanos = nowElapsedNanos - fixElapsedNanos
    // Multiplying milliseconds by one million gives nanoseconds. A fix exactly at the limit still
    // counts as fresh.
    return ageNanos <= DriverLocationTiming.MAX_FIX_AGE_MS * 1_000_000L
}
