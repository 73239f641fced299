package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared, state-free button contents for the driver close dialog.
@Suppress("PropertyName")
internal object ComposableSingletonsDriverCloseDialog {
    /**
     * This text keeps the default weight, while the other button's text is bold and so carries the
     * stronger visual weight.
     */
    internal val `lambda$_1695061313`: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن برنامه",
        )
    }

    internal val `lambda$1881247361`: @Composable RowScope.() -> Unit = {
        Text(
            text = "ادامه کار",
            fontWeight = FontWeight.Bold,
        )
    }
}
