/*
 * Waits for the server-reported trip status to differ from previous, then applies it. Completed or
 * other terminal statuses clear the active trip, other statuses are stored, and no result records
 * an error. Each read goes through readConfirmedTripStatus, which cancels once the token or active
 * trip changes.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.update

internal suspend fun DriverOnlineService.advanceTripStage(previous: String, auth: String, tripId: Int) {
    try {
        val status = awaitTripStatusChange(previous) {
            readConfirmedTripStatus(auth, tripId)
        }
        if (status == "completed") {
            _state.update { it.copy(activeTripId = tripId) }
            clearActiveTrip()
        } else if (status != null && isTerminalTripStatus(status)) {
            clearActiveTrip(); showCancelNotice()
        } else if (status != null) {
            tripFence.changed()
            _state.update { it.copy(activeTripStatus = status) }
        } else {
            // A null status leaves activeTripStatus unchanged and shows the driver an error
            // message.
            _state.update {
                it.copy(
                    tripActionError = "\u062a\u0623\u06cc\u06cc\u062f \u0645\u0631\u062d\u0644\u0647 \u0627\u0632 \u0633\u0631\u0648\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u061b \u0648\u0636\u0639\u06cc\u062a \u0633\u0641\u0631 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
                )
            }
        }
    } finally {
        // Only clear the pending flag if this session still owns the trip
        if (token == auth && (_state.value.activeTripId == tripId || _state.value.activeTripId == null)) {
            _state.update {
                it.copy(
                    actionPending = false
                )
            }
        }
    }
}
