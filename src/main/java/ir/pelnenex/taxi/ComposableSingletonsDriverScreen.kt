package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Fixed row-content lambdas held as object values, so each is allocated once and reused rather
 * than rebuilt on every recomposition.
 */
internal object ComposableSingletonsDriverScreen {
    internal val `lambda$984893190`: @Composable RowScope.() -> Unit =
        { Text("اصلاح اطلاعات و عکاسی مجدد مدارک") }

    internal val `lambda$856359961`: @Composable RowScope.() -> Unit =
        { Text("تازه‌سازی وضعیت") }

    internal val `lambda$-243296190`: @Composable RowScope.() -> Unit =
        { Text("خروج") }

    internal val `lambda$72868319`: @Composable RowScope.() -> Unit =
        { Text("بررسی مجدد وضعیت", fontWeight = FontWeight.Bold) }

    internal val `lambda$-116244622`: @Composable RowScope.() -> Unit =
        { Text("خروج از حساب", color = PelnenexColors.driverTextMuted, fontSize = 13.sp) }

    /**
     * Same content as lambda$72868319, as the next value is for lambda$-116244622; editing one
     * leaves its twin unchanged.
     */
    internal val `lambda$-642431675`: @Composable RowScope.() -> Unit =
        { Text("بررسی مجدد وضعیت", fontWeight = FontWeight.Bold) }

    internal val `lambda$1452409112`: @Composable RowScope.() -> Unit =
        { Text("خروج از حساب", color = PelnenexColors.driverTextMuted, fontSize = 13.sp) }
}
