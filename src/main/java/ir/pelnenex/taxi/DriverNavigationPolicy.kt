/*
 * Builds a Google Maps driving-directions URL from an origin and a destination, returning null
 * unless validRoutePoint accepts both points.
 */
package ir.pelnenex.taxi

fun driverDirectionsUrl(origin: MapPoint, destination: MapPoint): String? {
    if (!validRoutePoint(origin) || !validRoutePoint(destination)) return null
    // Coordinates are inserted using Kotlin's default Double-to-string formatting, as latitude
    // then longitude.
    return "https://www.google.com/maps/dir/?api=1" +
        "&origin=${origin.lat},${origin.lng}" +
        "&destination=${destination.lat},${destination.lng}" +
        "&travelmode=driving"
}
