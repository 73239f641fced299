package ir.pelnenex.taxi

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared colors and corner shape; each hex value is ARGB with full-opacity FF alpha.
 */
internal object PassengerDesign {
    val blue = Color(0xFF2850D5)
    val ink = Color(0xFF142236)
    val muted = Color(0xFF778190)
    val line = Color(0xFFE6EAF0)
    val soft = Color(0xFFF1F4FC)
    val red = Color(0xFFC94751)
    val radius = RoundedCornerShape(16.dp)
}
