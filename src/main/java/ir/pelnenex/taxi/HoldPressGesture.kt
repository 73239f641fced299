package ir.pelnenex.taxi

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Marks the circle as held while the pointer stays pressed.
internal suspend fun PressGestureScope.holdPressGesture(
    enabled: Boolean,
    holding: MutableState<Boolean>,
    offset: Offset,
) {
    // When disabled, the press is ignored and holding is never set.
    if (!enabled) return
    holding.value = true
    // Returns on release or on gesture cancellation alike, so holding is cleared either way.
    tryAwaitRelease()
    holding.value = false
}
