/*
 * Supplies fixed composable content for a route-selection screen: bodies for two buttons and one
 * notice block. Each lambda is stored in a private var and read only through a matching getter
 * that returns the same instance every time. The button bodies take a RowScope receiver, so they
 * drop into Row-based button slots. The notice has no receiver and lays out its own Column.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsPassengerRouteSelection {
    /**
     * With contentDescription null, accessibility services read only the text label that follows.
     * The 6 dp spacer separates the 19 dp icon from the 12 sp text.
     */
    private var _myLocationButtonContent: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.MyLocation, contentDescription = null,
            modifier = Modifier.size(19.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "موقعیت من", fontSize = 12.sp)
    }

    private var _retryFareButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "محاسبه دوباره کرایه")
    }

    private var _outOfServiceAreaNotice: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // Title and body use the same color literal. Only size and weight tell them apart: 14
            // sp bold for the title, 12 sp regular for the body.
            Text(text = "خارج از محدوده خدمات", color = androidx.compose.ui.graphics.Color(0xFF9C3029),
                fontSize = 14.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(text = "این مسیر خارج از محدوده فعالیت دفتر است؛ مبدأ یا مقصد را تغییر دهید.",
                color = androidx.compose.ui.graphics.Color(0xFF9C3029),
                fontSize = 12.sp
            )
        }
    }

    /**
     * The getters expose the private vars read-only, so no caller can replace the stored content.
     */
    val myLocationButtonContent: @Composable RowScope.() -> Unit
        get() = _myLocationButtonContent

    val retryFareButtonContent: @Composable RowScope.() -> Unit
        get() = _retryFareButtonContent

    val outOfServiceAreaNotice: @Composable () -> Unit
        get() = _outOfServiceAreaNotice
}
