package ir.pelnenex.taxi

/** Function reference to [PassengerTripViewModel.updateCargo]. */
class PassengerHomeTabUpdateCargo(private val receiver: PassengerTripViewModel) : (CargoSpecs) -> Unit {
    /**
     * Passes the edited specs unchanged to the held view model.
     */
    override fun invoke(edit: CargoSpecs) {
        receiver.updateCargo(edit)
    }
}
