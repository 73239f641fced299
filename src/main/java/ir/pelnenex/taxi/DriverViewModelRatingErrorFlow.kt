package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriverViewModelRatingErrorFlow(
    private val upstream: Flow<DriverUiState>,
) : Flow<String?> {
    /**
     * Every upstream state yields one emission; a null error passes through.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DriverViewModelRatingErrorCollector(collector))
    }
}
