/*
 * Holds Compose-observable rectangles and a visibility flag for the status overlay; owner and
 * fallbackOwner are plain fields, so changing them alone triggers no recomposition.
 */
package ir.pelnenex.taxi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class DriverStatusOverlayState {
    var area by mutableStateOf<Rect?>(null)
    var fallbackArea by mutableStateOf<Rect?>(null)
    var displayArea by mutableStateOf<Rect?>(null)
    var overlayBounds by mutableStateOf<Rect?>(null)
    var owner: Any? = null
    var fallbackOwner: Any? = null
    var visible by mutableStateOf(false)
}
