package ir.pelnenex.taxi

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Material 3 light color scheme; [driver] picks the driver palette over the passenger one. */
fun pelnenexColorScheme(driver: Boolean): ColorScheme {
    val primary = if (driver) PelnenexColors.DriverPrimary else PelnenexColors.PaxPrimary
    val onPrimary = Color.White
    val primaryContainer = if (driver) PelnenexColors.DriverPrimaryTint else PelnenexColors.PaxPrimaryTint
    // Same for both palettes; PaxText and DriverText are the same color.
    val onPrimaryContainer = PelnenexColors.PaxText
    val secondary = if (driver) PelnenexColors.DriverAccent else PelnenexColors.PaxPrimary
    // The driver secondary is the amber accent, so text on it is dark navy rather than white.
    val onSecondary = if (driver) PelnenexColors.DriverText else Color.White
    return lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        background = PelnenexColors.PaxBg,
        onBackground = PelnenexColors.PaxText,
        surface = PelnenexColors.PaxCard,
        onSurface = PelnenexColors.PaxText,
        surfaceVariant = PelnenexColors.DriverPrimaryTint,
        onSurfaceVariant = PelnenexColors.PaxTextMuted,
        error = PelnenexColors.PaxDanger,
        outline = PelnenexColors.PaxBorder,
    )
}
