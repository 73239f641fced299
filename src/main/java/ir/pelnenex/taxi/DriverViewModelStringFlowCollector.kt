package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

/** Maps each [DriverUiState] to its online-rejected message. */
   class DriverViewModelStringFlowCollector<T>(private val downstream: FlowCollector<String?>) : FlowCollector<T> {
       /**
        * A value that is not a DriverUiState throws ClassCastException, whatever T is.
        */
       override suspend fun emit(value: T) { downstream.emit((value as DriverUiState).onlineRejectedMsg) }
   }
