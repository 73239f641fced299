/*
 * Wraps a view model so cargo updates become a callback, forwarding each spec unchanged.
 */
package ir.pelnenex.taxi

/** Function reference to [PassengerTripViewModel.updateCargo]. */
class PassengerHomeTabUpdateCargo(private val viewModel: PassengerTripViewModel) : (CargoSpecs) -> Unit {
    override fun invoke(specs: CargoSpecs) {
        viewModel.updateCargo(specs)
    }
}
