/*
 * Builds the availability notice and records the offline flag. Going offline clears
 * notificationConfirmed, so the notice shows online only when it is confirmed and state.isOnline
 * holds.
 */
package ir.pelnenex.taxi

internal suspend fun DriverOnlineService.foregroundNotice(
    state: DriverServiceState,
    offline: Boolean
): DriverConnectionNotice {
    notificationOffline = offline
    if (offline) notificationConfirmed = false
    return driverAvailabilityNotification(
        offline,
        notificationConfirmed && state.isOnline,
        state.locationHealth,
        state.serverDispatchReady,
        state.activeTripId != null,
        isCargoApp()
    )
}
