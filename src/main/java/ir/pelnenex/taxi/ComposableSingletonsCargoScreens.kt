/*
 * Holds fixed composable lambdas for a close icon, a label and two button contents, each created
 * once with the object and reused by every caller.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsCargoScreens {
    /**
     * A non-null contentDescription lets screen readers announce this icon instead of skipping it.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "\u0628\u0633\u062a\u0646")
    }

    internal val removePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u062d\u0630\u0641 \u0639\u06a9\u0633")
    }

    internal val descriptionLabel: @Composable () -> Unit = {
        Text("\u0634\u0631\u062d \u0628\u0627\u0631")
    }

    /**
     * Only this button content is set in bold, while removePhotoButtonContent keeps the default
     * weight.
     */
    internal val confirmCargoButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "\u062a\u0623\u06cc\u06cc\u062f \u0645\u0634\u062e\u0635\u0627\u062a \u0628\u0627\u0631",
            fontWeight = FontWeight.Bold
        )
    }
}
