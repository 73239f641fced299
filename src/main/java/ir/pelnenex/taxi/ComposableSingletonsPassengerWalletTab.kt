/*
 * Holds fixed Compose content for the passenger wallet tab: icons, button contents and dialog
 * labels. Each is a parameterless lambda stored as a val on an object, so every caller reuses the
 * same instance instead of building a new one. Callers drop them into slots such as a button's
 * content, a dialog title or a text field label, in any order.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsPassengerWalletTab {
    internal val refreshIcon: @Composable () -> Unit =
        @Composable { ->
            Icon(
                Icons.Filled.Refresh,
                "به\u200cروزرسانی",
                tint = PassengerDesign.muted,
            )
        }

    /**
     * The Box centers the Add icon, which gets an explicit White tint, so it ignores the
     * surrounding content color.
     */
    internal val topUpIcon: @Composable () -> Unit =
        @Composable { ->
            Box(contentAlignment = Alignment.Center) {
              Icon(
                  Icons.Filled.Add,
                  "شارژ",
                  Modifier.size(24.dp),
                  Color.White,
              )
            }
          }

    /**
     * The RowScope receiver lets this fill a button's content slot, where the icon, spacer and
     * text are laid out in one row. The icon has a null description because the text beside it
     * already names the action.
     */
    internal val topUpButtonContent: @Composable RowScope.() -> Unit =
        @Composable { ->
            Icon(
                Icons.Filled.Add,
                null,
                Modifier.size(19.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "شارژ کیف پول",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
          }

    internal val retryButtonContent: @Composable RowScope.() -> Unit =
        @Composable { ->
            Text("تلاش مجدد")
          }

    /**
     * Uses PassengerDesign.muted, while retryButtonContent keeps the default content color.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit =
        @Composable { ->
            Text(
                "انصراف",
                color = PassengerDesign.muted,
            )
          }

    internal val topUpTitle: @Composable () -> Unit =
        @Composable { ->
            Text(
                "شارژ کیف پول",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
          }

    /**
     * A fractional value such as 12.5 is accepted because sp holds a Float.
     */
    internal val amountLabel: @Composable () -> Unit =
        @Composable { ->
            Text(
                "مبلغ (تومان)",
                fontSize = 12.5.sp,
            )
          }
}
