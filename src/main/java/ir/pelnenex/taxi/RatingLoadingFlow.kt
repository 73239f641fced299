/*
 * Lazily maps trip-state emissions to ratingLoading; each collect wraps the caller in a new
 * RatingLoadingCollector.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RatingLoadingFlow(private val upstream: Flow<PassengerTripUiState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RatingLoadingCollector(collector))
    }
}
