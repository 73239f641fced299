/*
 * Maps a DriverUiState flow to its ratingLoading values. Each collect call starts a new collection
 * of upstream, passing the caller's collector through DriverViewModelRatingLoadingCollector.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelRatingLoadingFlow(
    private val upstream: Flow<DriverUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DriverViewModelRatingLoadingCollector(collector))
    }
}
