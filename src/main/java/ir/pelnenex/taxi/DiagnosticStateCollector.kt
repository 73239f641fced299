/*
 * Copies each emitted service state into DriverOnlineService.diagnosticState, keeping only the
 * latest.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

object DiagnosticStateCollector : FlowCollector<DriverServiceState> {
    override suspend fun emit(value: DriverServiceState) {
        DriverOnlineService.diagnosticState.value = value
    }
}
