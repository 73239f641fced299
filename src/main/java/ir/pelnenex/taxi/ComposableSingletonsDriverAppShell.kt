/*
 * Holds fixed Compose lambdas, each built once as a val of the object, so every reference gets the
 * same instance. Title lambdas take no receiver, while button contents take a RowScope receiver,
 * the type Material3 button content slots expect. None reads state or takes parameters, so each
 * one draws the same Persian label every time.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, state-free composable lambdas used by the driver shell's dialogs and buttons.
internal object ComposableSingletonsDriverAppShell {
    /**
     * All three titles use 16.sp bold, so they match in size and weight. This text says the wallet
     * balance is negative.
     */
    internal val negativeWalletTitle: @Composable () -> Unit = {
        Text(
            text = "کیف پول شما منفی است",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val topUpButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "افزایش شارژ",
            fontWeight = FontWeight.Bold,
        )
    }

    internal val errorTitle: @Composable () -> Unit = {
        Text(
            text = "خطا",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The muted color and normal weight set this label apart from the bold primary-colored labels
     * further down.
     */
    internal val goOnlineAnywayButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "فعلاً آنلاین شو",
            color = PelnenexColors.driverTextMuted,
        )
    }

    internal val cannotGoOnlineTitle: @Composable () -> Unit = {
        Text(
            text = "امکان آنلاین شدن نیست",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * A null contentDescription makes accessibility services skip the icon. It is drawn at 32.dp
     * with the danger tint.
     */
    internal val walletIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AccountBalanceWallet,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = PelnenexColors.driverDanger,
        )
    }

    internal val understoodButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "متوجه شدم",
            color = PelnenexColors.driverPrimary,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "باشه",
            color = PelnenexColors.driverPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
}
