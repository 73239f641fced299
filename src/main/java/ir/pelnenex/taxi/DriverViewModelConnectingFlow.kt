/*
 * Turns a flow of driver screen states into a flow of their connecting flags, one flag per state.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

   class DriverViewModelConnectingFlow(private val upstream: Flow<DriverUiState>) : Flow<Boolean> {
       /**
        * Each collector starts its own collection of the upstream flow.
        */
       override suspend fun collect(collector: FlowCollector<Boolean>) { upstream.collect(DriverViewModelConnectingCollector(collector)) }
   }
