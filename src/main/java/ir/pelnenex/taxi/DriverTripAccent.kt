package ir.pelnenex.taxi

import androidx.compose.ui.graphics.Color

// The trip screens use the brand blue, so an active trip stands apart from the dark driver home.
val DriverTripAccent: Color = PelnenexColors.paxPrimary
val DriverTripAccentDark: Color = PelnenexColors.paxPrimaryDark
val DriverTripAccentTint: Color = PelnenexColors.paxPrimaryTint
