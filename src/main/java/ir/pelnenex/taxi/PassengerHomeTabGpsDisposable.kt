package ir.pelnenex.taxi

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicInteger

/** Advances the GPS generation when the effect is disposed. */
class PassengerHomeTabGpsDisposable(private val gpsGeneration: AtomicInteger) : DisposableEffectResult {
    override fun dispose() {
        // Each disposal increments once, so generations captured earlier no longer match.
        gpsGeneration.incrementAndGet()
    }
}
