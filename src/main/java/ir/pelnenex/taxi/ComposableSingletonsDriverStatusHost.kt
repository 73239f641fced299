/*
 * Stores the close button's content as one Compose lambda that renders a single Text label.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDriverStatusHost {
    internal val closeButtonContent: @Composable RowScope.() -> Unit =
        { Text("بستن") }
}
