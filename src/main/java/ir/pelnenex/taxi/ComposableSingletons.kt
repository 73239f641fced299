/*
 * Defines fixed text and icon contents used by composables elsewhere, so each caller reuses one
 * lambda instance instead of building a new one. The top-level values are slot contents:
 * row-scoped ones fill button slots, and plain ones fill title and body slots. The nested drawer
 * object wraps its blocks with composableLambdaInstance and casts them to function types that
 * carry the Composer and an Int parameter.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
    /**
     * The colour is an ARGB literal with alpha FF, so the text is fully opaque.
     */
    val outlinedButtonContent: @Composable RowScope.() -> Unit = {
                Text("مسیریابی", color = Color(0xFF2850D5), fontSize = 11.sp)
            }

    val textButtonCancelTrip: @Composable RowScope.() -> Unit = {
            Text("لغو سفر", color = PelnenexColors.driverDanger, fontSize = 13.sp)
        }

    /**
     * The same text appears in textButtonCancelTrip but at 16 sp and bold, with no colour
     * override.
     */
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


    // Shared composable lambdas used by the passenger drawer
    object PassengerDrawer {

        /**
         * tracked is false because the block captures no values that could change between
         * compositions.
         */
        internal val avatarIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
            key = -384943240,
            tracked = false,
            block = @Composable {
                run {
                    // Box with Modifier alone sizes to the 32 dp icon and centres it, and the null
                    // contentDescription leaves the icon unannounced by accessibility services.
                    Box(
                        modifier = Modifier,
                        contentAlignment = Alignment.Center
                    ) { Icon(imageVector = Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(size = 32.dp), tint = Color.White) }
                }
            }
        ) as Function2<Composer, Int, Unit>

        internal val closeMenuIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
            key = -1031799366,
            tracked = false,
            block = @Composable {
                run {
                    // Unlike the avatar, this icon has a contentDescription, so screen readers
                    // announce it.
                    Icon(imageVector = Icons.Filled.Close, contentDescription = "بستن منو", tint = PassengerDesign.ink)
                }
            }
        ) as Function2<Composer, Int, Unit>

        /**
         * The type is Function3 because the RowScope receiver comes before the Composer and Int
         * parameters.
         */
        internal val logoutButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            key = -68904662,
            tracked = false,
            block = @Composable fun RowScope.() {
                run {
                    Icon(imageVector = Icons.Filled.Logout, contentDescription = null, modifier = Modifier.size(size = 23.dp))
                    // The 10 dp gap keeps the 23 dp icon apart from the label inside the row.
                    Spacer(modifier = Modifier.width(width = 10.dp))
                    Text(text = "خروج از حساب کاربری", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
        ) as Function3<RowScope, Composer, Int, Unit>
    }
}
