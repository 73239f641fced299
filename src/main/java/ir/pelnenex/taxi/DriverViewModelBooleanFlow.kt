package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

   class DriverViewModelBooleanFlow(private val upstream: Flow<DriverUiState>) : Flow<Boolean> {
       /**
        * Each collect subscribes to upstream anew, mapping every state through the collector.
        */
       override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(DriverViewModelBooleanFlowCollector(collector)) }
   }
