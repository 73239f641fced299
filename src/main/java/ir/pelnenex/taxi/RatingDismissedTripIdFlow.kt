/*
 * Lazily maps trip-state emissions to ratingDismissedTripId; each collect wraps the caller in a
 * new RatingDismissedTripIdCollector.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RatingDismissedTripIdFlow(private val upstream: Flow<PassengerTripUiState>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(RatingDismissedTripIdCollector(collector))
    }
}
