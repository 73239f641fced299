/*
 * Accepts a map point only if it is non-null, finite, and inside inclusive lat/lng bounds.
 */
package ir.pelnenex.taxi

internal fun validRoutePoint(point: MapPoint?): Boolean =
    point != null && point.lat.isFinite() && point.lng.isFinite() &&
        point.lat in 24.0..40.5 && point.lng in 43.5..64.0
