package ir.pelnenex.taxi

/** Function reference to [PassengerTripViewModel.retryFare]. */
class PassengerHomeTabRetryFare(private val receiver: PassengerTripViewModel) : () -> Unit {
    /**
     * Each call triggers one retryFare on the held view model.
     */
    override fun invoke() {
        receiver.retryFare()
    }
}
