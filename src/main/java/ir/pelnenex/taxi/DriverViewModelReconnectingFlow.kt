package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a DriverUiState flow to its isReconnecting values. Each collect call starts a new
 * collection of upstream, passing the caller's collector through
 * DriverViewModelReconnectingCollector.
 */
class DriverViewModelReconnectingFlow(
    private val upstream: Flow<DriverUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DriverViewModelReconnectingCollector(collector))
    }
}
