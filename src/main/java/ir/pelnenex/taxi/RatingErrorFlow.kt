/*
 * Lazily maps trip-state emissions to ratingError; each collect wraps the caller in a new
 * RatingErrorCollector.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RatingErrorFlow(private val upstream: Flow<PassengerTripUiState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(RatingErrorCollector(collector))
    }
}
