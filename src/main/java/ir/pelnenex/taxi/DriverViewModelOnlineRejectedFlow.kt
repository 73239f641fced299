/*
 * Turns a flow of driver screen states into a flow of their online-rejected messages, one per
 * state.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

   class DriverViewModelOnlineRejectedFlow(private val upstream: Flow<DriverUiState>) : Flow<String?> {
       /**
        * A null message is forwarded, not skipped.
        */
       override suspend fun collect(collector: FlowCollector<String?>) { upstream.collect(DriverViewModelOnlineRejectedCollector(collector)) }
   }
