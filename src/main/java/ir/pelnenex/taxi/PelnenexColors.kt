package ir.pelnenex.taxi

import androidx.compose.ui.graphics.Color

object PelnenexColors {
    val PaxPrimary     = Color(0xFF2748C6)
    val PaxPrimaryDark  = Color(0xFF203BA5)
    val PaxPrimaryTint  = Color(0xFFEDF1FD)
    val DriverPrimary    = Color(0xFF15243A)
    val DriverPrimaryDark = Color(0xFF101C2E)
    val DriverPrimaryTint = Color(0xFFEDF0F5)
    val DriverAccent     = Color(0xFFE9AE45)
    val DriverAccentTint  = Color(0xFFFFF3D9)
    val DriverBg          = Color(0xFFFAF9F6)
    val DriverCard        = Color(0xFFFFFFFF)
    val DriverText         = Color(0xFF15243A)
    val DriverTextMuted    = Color(0xFF687386)
    val DriverBorder       = Color(0xFFE3E5E9)
    val DriverSuccess     = Color(0xFF18A76B)
    val DriverWarning     = Color(0xFF9A650C)
    val DriverDanger      = Color(0xFFCC404A)

    /**
     * Passenger neutrals alias the driver ones, so editing a Driver* neutral or status color
     * changes both palettes.
     */
    val PaxBg          = DriverBg
    val PaxCard        = DriverCard
    val PaxText         = DriverText
    val PaxTextMuted    = DriverTextMuted
    val PaxBorder       = DriverBorder
    val PaxSuccess     = DriverSuccess
    val PaxWarning     = DriverWarning
    val PaxDanger      = DriverDanger
    val PaxOrigin       = PaxPrimary
    val PaxOriginTint   = PaxPrimaryTint
    val PaxDest         = DriverPrimary
    val PaxDestTint     = DriverPrimaryTint

    /**
     * Brand resolves through PaxDest to DriverPrimary, so the generic Primary family below is the
     * navy driver tone, not PaxPrimary.
     */
    val Brand        = PaxDest
    val BrandDark     = DriverPrimaryDark
    val BrandTint     = PaxDestTint
    val BrandSplashTop = Brand
    val BrandSplashBottom = BrandDark

    val Primary      = BrandSplashTop
    val PrimaryLight = Primary
    val PrimaryDark  = BrandSplashBottom
    val PrimaryTint  = BrandTint

    val Background    = PaxBg
    val MapBg         = Color(0xFFF0F1EE)
    val TextPrimary   = PaxText
    val TextSecondary = PaxTextMuted
    val Border        = PaxBorder
    val Warning       = PaxWarning
    val WarningBg    = DriverAccentTint
    val Danger        = PaxDanger
    val Success       = PaxSuccess

    // Dark-mode equivalents
    val DarkBg         = PrimaryDark
    /**
     * Resolves to DriverPrimary, one step lighter than DarkBg, which resolves to
     * DriverPrimaryDark.
     */
    val DarkSurface    = PrimaryLight
    val DarkCard       = Color(0xFF213149)
    val DarkBorder     = Color(0xFF35445A)
    val DarkText       = Color(0xFFFFFFFF)
    val DarkTextMuted  = Color(0xFFBAC4D3)
    val DarkPrimary    = DriverAccent
    val DarkPrimaryLight = DarkPrimary
    val DarkPrimaryTint = Color(0xFF3E382B)
    val DarkSuccess    = Success
    /**
     * Warning shares the amber DriverAccent with DarkPrimary in dark mode.
     */
    val DarkWarning    = DarkPrimaryLight
    val DarkDanger     = Color(0xFFFF8B91)
}
