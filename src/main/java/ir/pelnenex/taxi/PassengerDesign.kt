package ir.pelnenex.taxi

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared colors and corner shape; each hex value is ARGB with full-opacity FF alpha.
 */
internal object PassengerDesign {
    val Blue = Color(0xFF2850D5)
    val Ink = Color(0xFF142236)
    val Muted = Color(0xFF778190)
    val Line = Color(0xFFE6EAF0)
    val Soft = Color(0xFFF1F4FC)
    val Red = Color(0xFFC94751)
    val Radius = RoundedCornerShape(16.dp)
}
