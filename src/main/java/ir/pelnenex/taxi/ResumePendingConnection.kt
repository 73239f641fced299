package ir.pelnenex.taxi

/**
 * Retries the socket, when one exists, before recovering the trip.
 */
private suspend fun DriverOnlineService.resumePendingConnection() {
    socket?.retryAfterNetworkReturn()
    recoverTripAfterConnection()
}
