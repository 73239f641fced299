/*
 * Holds fixed Compose button contents for the driver screen as lambdas on RowScope, each rendering
 * one Text label, stored once in this object so callers can pass them as a Button's content slot.
 * The two Copy values repeat earlier values exactly.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDriverScreen {
    internal val fixDocumentsButtonContent: @Composable RowScope.() -> Unit =
        { Text("اصلاح اطلاعات و عکاسی مجدد مدارک") }

    internal val refreshStatusButtonContent: @Composable RowScope.() -> Unit =
        { Text("تازه‌سازی وضعیت") }

    internal val logoutButtonContent: @Composable RowScope.() -> Unit =
        { Text("خروج") }

    internal val recheckStatusButtonContent: @Composable RowScope.() -> Unit =
        { Text("بررسی مجدد وضعیت", fontWeight = FontWeight.Bold) }

    /**
     * The muted colour from PelnenexColors and the 13sp size make this label quieter than the bold
     * recheck label.
     */
    internal val logoutOfAccountButtonContent: @Composable RowScope.() -> Unit =
        { Text("خروج از حساب", color = PelnenexColors.driverTextMuted, fontSize = 13.sp) }

    /**
     * Same content as recheckStatusButtonContent, as the next value is for
     * logoutOfAccountButtonContent; editing one leaves its copy unchanged.
     */
    internal val recheckStatusButtonContentCopy: @Composable RowScope.() -> Unit =
        { Text("بررسی مجدد وضعیت", fontWeight = FontWeight.Bold) }

    /**
     * Matches logoutOfAccountButtonContent, including its colour and size.
     */
    internal val logoutOfAccountButtonContentCopy: @Composable RowScope.() -> Unit =
        { Text("خروج از حساب", color = PelnenexColors.driverTextMuted, fontSize = 13.sp) }
}
