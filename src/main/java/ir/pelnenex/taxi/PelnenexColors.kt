package ir.pelnenex.taxi

import androidx.compose.ui.graphics.Color

object PelnenexColors {
    val paxPrimary     = Color(0xFF2748C6)
    val paxPrimaryDark  = Color(0xFF203BA5)
    val paxPrimaryTint  = Color(0xFFEDF1FD)
    val driverPrimary    = Color(0xFF15243A)
    val driverPrimaryDark = Color(0xFF101C2E)
    val driverPrimaryTint = Color(0xFFEDF0F5)
    val driverAccent     = Color(0xFFE9AE45)
    val driverAccentTint  = Color(0xFFFFF3D9)
    val driverBg          = Color(0xFFFAF9F6)
    val driverCard        = Color(0xFFFFFFFF)
    val driverText         = Color(0xFF15243A)
    val driverTextMuted    = Color(0xFF687386)
    val driverBorder       = Color(0xFFE3E5E9)
    val driverSuccess     = Color(0xFF18A76B)
    val driverWarning     = Color(0xFF9A650C)
    val driverDanger      = Color(0xFFCC404A)

    /**
     * Passenger neutrals alias the driver ones, so editing a driver* neutral or status color
     * changes both palettes.
     */
    val paxBg          = driverBg
    val paxCard        = driverCard
    val paxText         = driverText
    val paxTextMuted    = driverTextMuted
    val paxBorder       = driverBorder
    val paxSuccess     = driverSuccess
    val paxWarning     = driverWarning
    val paxDanger      = driverDanger
    val paxOrigin       = paxPrimary
    val paxOriginTint   = paxPrimaryTint
    val paxDest         = driverPrimary
    val paxDestTint     = driverPrimaryTint

    /**
     * brand resolves through paxDest to driverPrimary, so the generic primary family below is the
     * navy driver tone, not paxPrimary.
     */
    val brand        = paxDest
    val brandDark     = driverPrimaryDark
    val brandTint     = paxDestTint
    val brandSplashTop = brand
    val brandSplashBottom = brandDark

    val primary      = brandSplashTop
    val primaryLight = primary
    val primaryDark  = brandSplashBottom
    val primaryTint  = brandTint

    val background    = paxBg
    val mapBg         = Color(0xFFF0F1EE)
    val textPrimary   = paxText
    val textSecondary = paxTextMuted
    val border        = paxBorder
    val warning       = paxWarning
    val warningBg    = driverAccentTint
    val danger        = paxDanger
    val success       = paxSuccess

    // Dark-mode equivalents
    val darkBg         = primaryDark
    /**
     * Resolves to driverPrimary, one step lighter than darkBg, which resolves to
     * driverPrimaryDark.
     */
    val darkSurface    = primaryLight
    val darkCard       = Color(0xFF213149)
    val darkBorder     = Color(0xFF35445A)
    val darkText       = Color(0xFFFFFFFF)
    val darkTextMuted  = Color(0xFFBAC4D3)
    val darkPrimary    = driverAccent
    val darkPrimaryLight = darkPrimary
    val darkPrimaryTint = Color(0xFF3E382B)
    val darkSuccess    = success
    /**
     * darkWarning shares the amber driverAccent with darkPrimary in dark mode.
     */
    val darkWarning    = darkPrimaryLight
    val darkDanger     = Color(0xFFFF8B91)
}
