package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

/** Maps each [DriverUiState] to its online-rejected message. */
   class DriverViewModelOnlineRejectedCollector(private val downstream: FlowCollector<String?>) : FlowCollector<DriverUiState> {
       override suspend fun emit(value: DriverUiState) { downstream.emit(value.onlineRejectedMsg) }
   }
