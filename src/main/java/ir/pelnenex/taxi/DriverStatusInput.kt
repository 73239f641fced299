/*
 * Snapshot of location health and connection flags that driverStatusProblem maps to at most one
 * alert.
 */
package ir.pelnenex.taxi

data class DriverStatusInput(
    val health: DriverLocationHealth,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val reconnecting: Boolean = false,
    val serverReady: Boolean = false,
    val offline: Boolean = false,
    val profileError: Boolean = false,
    val activeTrip: Boolean = false,
)
