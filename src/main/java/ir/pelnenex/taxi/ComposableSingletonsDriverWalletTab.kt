/*
 * Holds the fixed composable pieces of the driver wallet tab: icons, button labels, a list header
 * and a small spinner. Each piece is a lambda stored in a val of a singleton object, so callers
 * always receive the same lambda instance instead of building a new one on every recomposition.
 * Lambdas with a RowScope receiver fill Row-based content slots such as button bodies, and those
 * with a LazyItemScope receiver are meant to be emitted as items of a lazy list.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each val is created once when the object first loads and is then shared, so a parent composable
 * receives an equal parameter across recompositions.
 */
object ComposableSingletonsDriverWalletTab {
    val refreshIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "به‌روزرسانی",
            tint = PelnenexColors.driverTextMuted
        )
    }

    val retryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "تلاش مجدد"
        )
    }

    val topUpIcon: @Composable (() -> Unit) = @Composable {
        // The Box centers the 22dp icon inside whatever size the caller's slot gives it.
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "شارژ کیف پول",
                tint = Color.White,
                modifier = Modifier.size(22.dp)
            )
        }
    }

    val topUpButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        // The content description is null because the Text beside it already carries the label, so
        // accessibility services do not read it twice.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(19.dp)
        )
        // A 6dp gap sits between icon and label within the row.
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "شارژ کیف پول",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val withdrawButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "تسویه",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val withdrawalsHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // The 8dp top padding separates this header from the list item above it.
        Text(
            "درخواست‌های برداشت",
            color = PelnenexColors.driverText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
    }

    val loadErrorRetryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            "تلاش مجدد"
        )
    }

    val loadingMoreIndicator: @Composable (LazyItemScope.() -> Unit) = @Composable {
        // The spinner has a fixed 24dp size and uses the driver primary color.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = PelnenexColors.driverPrimary
        )
    }
}
