/*
 * Copies each state the service's uiState emits into the view model's service state.
 */
package ir.pelnenex.taxi

internal suspend fun startMirroring(
    service: DriverOnlineService,
    viewModel: DriverViewModel
) {
    service.uiState.collect(DriverViewModelServiceStateCollector(viewModel))
}
