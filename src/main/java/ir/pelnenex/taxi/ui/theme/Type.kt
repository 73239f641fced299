package ir.pelnenex.taxi.ui.theme

import androidx.compose.material3.Typography

/**
 * Material 3 default text styles. The Vazirmatn font files are not shipped with this build, so the
 * platform font draws the Persian text.
 */
val typography = Typography()
