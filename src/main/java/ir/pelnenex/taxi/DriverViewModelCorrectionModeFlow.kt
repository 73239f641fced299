/*
 * Maps each driver UI state to its correction-mode flag, wrapping every collect call in a fresh
 * collector that forwards the flag downstream.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelCorrectionModeFlow(
    private val upstream: Flow<DriverUiState>,
) : Flow<Boolean> {
    /**
     * Every upstream state yields one emission, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DriverViewModelCorrectionModeCollector(collector))
    }
}
