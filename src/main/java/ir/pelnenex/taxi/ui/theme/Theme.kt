package ir.pelnenex.taxi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import ir.pelnenex.taxi.pelnenexColorScheme

/**
 * Callers can pass any darkTheme or dynamicColor value, yet the colour scheme and typography stay
 * identical.
 */
@Composable
fun PelnenexTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // The app always uses its own dark scheme, whatever the parameters say.
    MaterialTheme(
        colorScheme = pelnenexColorScheme(true),
        typography = typography,
        content = content
    )
}
