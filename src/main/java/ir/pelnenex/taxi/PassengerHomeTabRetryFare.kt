/*
 * Wraps a view model so fare retry can be passed as a callback.
 */
package ir.pelnenex.taxi

/** Function reference to [PassengerTripViewModel.retryFare]. */
class PassengerHomeTabRetryFare(private val viewModel: PassengerTripViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryFare()
    }
}
