package ir.pelnenex.taxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once, when the object initializes, so every caller receives the same
 * instance rather than a new lambda on each recomposition.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver fits button content slots; the title and confirmation text take no
     * receiver.
     */
    val outlinedButtonContent: @Composable RowScope.() -> Unit = {
                Text("مسیریابی", color = Color(0xFF2850D5), fontSize = 11.sp)
            }

    val textButtonCancelTrip: @Composable RowScope.() -> Unit = {
            Text("لغو سفر", color = PelnenexColors.driverDanger, fontSize = 13.sp)
        }

    val cancelTripTitle: @Composable () -> Unit = {
            Text("لغو سفر", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

    val cancelConfirmationText: @Composable () -> Unit = {
            Text("مطمئنی می‌خوای این سفر رو لغو کنی؟", fontSize = 13.5.sp)
        }

    val confirmCancelButtonContent: @Composable RowScope.() -> Unit = {
                    Text("بله، لغو کن", color = PelnenexColors.driverDanger, fontWeight = FontWeight.Bold)
                }

    val dismissButtonContent: @Composable RowScope.() -> Unit = {
                    Text("انصراف", color = PelnenexColors.driverTextMuted)
                }
}
