/*
 * For the current generation, marks the socket disconnected and clears the driver location.
 */
package ir.pelnenex.taxi

fun PassengerTripViewModel.onTripSocketDisconnected(generation: Long) {
    if (generation != trackingGeneration) return
    socketConnected = false
    applyDriverLocation(null)
}
