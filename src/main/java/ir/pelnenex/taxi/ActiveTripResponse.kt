/*
 * Holds whether a trip is active, and that trip when present.
 */
package ir.pelnenex.taxi

data class ActiveTripResponse(
    val active: Boolean,
    val trip: TripResponse?
)
