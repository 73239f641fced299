/*
 * Draws the passenger side menu as a white panel: a header with the passenger's name, one row per
 * page built from a list of key, label and icon, then logout and close rows. The caller supplies
 * the active page key and the navigation, logout and close actions. DrawerRow draws every row and
 * highlights the one whose key matches that active key.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Side menu of the passenger app: the profile name on top, then one row per page. */
@Composable
fun PassengerDrawer(
    passengerName: String?,
    activeTab: String,
    onClose: () -> Unit,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier, color = Color.White, shadowElevation = 12.dp) {
        Column(Modifier.statusBarsPadding().padding(vertical = 16.dp)) {
            Column(Modifier.fillMaxWidth().background(PassengerDesign.soft).padding(20.dp)) {
                // A null or blank name falls back to the generic passenger label, so the header is
                // never empty.
                Text(passengerName?.takeIf { it.isNotBlank() } ?: "مسافر", color = PassengerDesign.ink, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text("حساب مسافر", color = PassengerDesign.muted, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Each key is both what onNavigate receives and what activeTab is compared with, so a
            // key here must match the caller's tab names for the highlight to show.
            listOf(
                Triple("home", "خانه", Icons.Filled.Home),
                Triple("trips", "سفرهای من", Icons.Filled.History),
                Triple("wallet", "کیف پول", Icons.Filled.AccountBalanceWallet),
                Triple("profile", "حساب کاربری", Icons.Filled.Person),
                Triple("settings", "تنظیمات", Icons.Filled.Settings),
                Triple("support", "پشتیبانی", Icons.Filled.SupportAgent),
            ).forEach { (key, label, icon) ->
                DrawerRow(label, icon, selected = key == activeTab) { onNavigate(key) }
            }
            // Logout is not a page, so it is never highlighted and keeps its red tint.
            DrawerRow("خروج از حساب", Icons.AutoMirrored.Filled.ExitToApp, selected = false, tint = PassengerDesign.red, onClick = onLogout)
            Spacer(Modifier.height(8.dp))
            // The close row has no icon, so its label starts at the row padding.
            DrawerRow("بستن منو", null, selected = false, onClick = onClose)
        }
    }
}

/**
 * Selection overrides the tint: a selected row shows blue icon and text on the soft background,
 * and an unselected one shows the given tint on white.
 */
@Composable
private fun DrawerRow(label: String, icon: ImageVector?, selected: Boolean, tint: Color = PassengerDesign.ink, onClick: () -> Unit) {
    Surface(onClick = onClick, color = if (selected) PassengerDesign.soft else Color.White, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, tint = if (selected) PassengerDesign.blue else tint, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(14.dp))
            }
            Text(label, color = if (selected) PassengerDesign.blue else tint, fontSize = 15.sp)
        }
    }
}
