/*
 * Pairs the service state with the local state to build one UI state.
 */
package ir.pelnenex.taxi

internal fun toUiState(
    serviceState: DriverServiceState,
    localState: DriverLocalState
): DriverUiState = DriverUiState(serviceState, localState)
