/*
 * Holds reusable composable lambdas for the passenger favorites UI: a close icon, an offline icon,
 * and row-scoped contents for cancel, edit, delete and logout buttons, each colored from
 * PassengerDesign. Because each is an object property, each lambda instance is created once and
 * shared by every caller.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPassengerFavorites {

    /**
     * The "Close" description lets screen readers announce this icon, while the icons below pass
     * null and rely on their adjacent label.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "بستن",
            tint = PassengerDesign.muted
        )
    }

    /**
     * The RowScope receiver lets these lambdas fill a button's content slot, where the children
     * are laid out horizontally.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "انصراف",
            color = PassengerDesign.muted
        )
    }

    /**
     * An 18dp icon and a 6dp spacer come before the label, and the delete content repeats these
     * sizes so both buttons line up.
     */
    val editPlaceButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("ویرایش مکان")
    }

    /**
     * Both the icon and the label use PassengerDesign.red to mark the destructive action.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PassengerDesign.red
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "حذف",
            color = PassengerDesign.red
        )
    }

    val offlineIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box's centered alignment centers this 42dp icon in whatever space the caller
            // gives it.
            Icon(
                imageVector = Icons.Filled.WifiOff,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = PassengerDesign.red
            )
        }
    }

    /**
     * Red text with no icon.
     */
    val logoutThisDeviceButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "خروج از این دستگاه",
            color = PassengerDesign.red
        )
    }
}
