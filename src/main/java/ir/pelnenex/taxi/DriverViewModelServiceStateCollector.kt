package ir.pelnenex.taxi

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors each service state into the view model. */
internal class DriverViewModelServiceStateCollector(
    private val viewModel: DriverViewModel
) : FlowCollector<DriverServiceState> {
    /**
     * Each emission overwrites the view model's current service state.
     */
    override suspend fun emit(value: DriverServiceState) { viewModel._serviceState.value = value }
}
