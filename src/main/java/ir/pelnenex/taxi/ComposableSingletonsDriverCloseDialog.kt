/*
 * Holds two fixed RowScope button-content lambdas, each created once as an object val. The
 * close-app label uses default text styling, while the continue label is bold.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared, state-free button contents for the driver close dialog.
internal object ComposableSingletonsDriverCloseDialog {
    internal val closeAppButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "بستن برنامه",
        )
    }

    internal val continueButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "ادامه کار",
            fontWeight = FontWeight.Bold,
        )
    }
}
