/*
 * Holds one composable lambda, created once with the object, that shows a fixed text label inside
 * a RowScope slot.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppHealthActivity {
    internal val backButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u0628\u0627\u0632\u06af\u0634\u062a")
    }
}
