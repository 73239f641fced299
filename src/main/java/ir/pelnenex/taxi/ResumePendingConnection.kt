/*
 * Retries the socket at once if there is one, then recovers trip state.
 */
package ir.pelnenex.taxi

internal suspend fun DriverOnlineService.resumePendingConnection() {
    socket?.retryNow()
    recoverTripAfterConnection()
}
