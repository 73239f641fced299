/*
 * Defines six opaque ARGB colors: three pale tones suffixed 80 and three darker ones suffixed 40.
 */
package ir.pelnenex.taxi.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFEDF1FD)
val PurpleGrey80 = Color(0xFFEDF0F5)
val Pink80 = Color(0xFFFFF3D9)

val Purple40 = Color(0xFF2748C6)
val PurpleGrey40 = Color(0xFF15243A)
val Pink40 = Color(0xFFE9AE45)
