/*
 * Saves the pending acceptance through DriverPendingAcceptanceStore and returns its Boolean
 * result.
 */
package ir.pelnenex.taxi

internal suspend fun DriverOnlineService.savePendingAcceptance(auth: String, tripId: Int): Boolean {
    return DriverPendingAcceptanceStore.save(this, auth, tripId)
}
