/*
 * Hosts the app health screen in its own Compose activity, drawn edge to edge under the app
 * typography.
 */
package ir.pelnenex.taxi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import ir.pelnenex.taxi.ui.theme.typography

class AppHealthActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Forces right-to-left layout for everything inside, whatever the device locale.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                MaterialTheme(typography = typography) {
                    // Going back finishes this activity and returns to the screen below it on the
                    // back stack.
                    AppHealthScreen(onBack = { finish() })
                }
            }
        }
    }
}
