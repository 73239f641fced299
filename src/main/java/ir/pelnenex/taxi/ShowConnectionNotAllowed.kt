/*
 * For the current generation only, sets the state's message about a disallowed trip connection.
 */
package ir.pelnenex.taxi

import kotlinx.coroutines.flow.update

fun PassengerTripViewModel.showConnectionNotAllowed(generation: Long) {
    if (generation != trackingGeneration) return
    _state.update { it.copy(message = "اتصال سفر مجاز نیست؛ وضعیت حساب و سفر را بررسی کنید") }
}
