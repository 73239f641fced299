/*
 * Builds the Material 3 light color scheme from PelnenexColors. Only the primary,
 * primary-container and secondary roles switch between the driver and passenger palettes, while
 * the neutral, error and outline roles are shared.
 */
package ir.pelnenex.taxi

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** Material 3 light color scheme; [driver] picks the driver palette over the passenger one. */
fun pelnenexColorScheme(driver: Boolean): ColorScheme {
    val primary = if (driver) PelnenexColors.driverPrimary else PelnenexColors.paxPrimary
    val onPrimary = Color.White
    val primaryContainer = if (driver) PelnenexColors.driverPrimaryTint else PelnenexColors.paxPrimaryTint
    // The same for both modes, since paxText aliases driverText.
    val onPrimaryContainer = PelnenexColors.paxText
    // The passenger secondary repeats paxPrimary. The driver secondary is the amber accent, so its
    // on-color is the dark driverText rather than white.
    val secondary = if (driver) PelnenexColors.driverAccent else PelnenexColors.paxPrimary
    val onSecondary = if (driver) PelnenexColors.driverText else Color.White
    return lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        background = PelnenexColors.paxBg,
        onBackground = PelnenexColors.paxText,
        surface = PelnenexColors.paxCard,
        onSurface = PelnenexColors.paxText,
        surfaceVariant = PelnenexColors.driverPrimaryTint,
        onSurfaceVariant = PelnenexColors.paxTextMuted,
        error = PelnenexColors.paxDanger,
        outline = PelnenexColors.paxBorder,
    )
}
