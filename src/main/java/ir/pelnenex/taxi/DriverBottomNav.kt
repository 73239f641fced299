package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val driverTabs: List<Triple<String, String, ImageVector>> = listOf(
    Triple("home", "خانه", Icons.Filled.Home),
    Triple("trips", "سفرها", Icons.AutoMirrored.Filled.ReceiptLong),
    Triple("wallet", "کیف پول", Icons.Filled.AccountBalanceWallet),
    Triple("profile", "پروفایل", Icons.Filled.Person),
)

/**
 * The online switch above the four tabs. The switch stays usable while connecting, so a driver
 * can always go offline; the label says whether the server already counts the driver as ready.
 */
@Composable
fun DriverBottomNav(
    selectedTab: String,
    isOnline: Boolean,
    onSelect: (String) -> Unit,
    onToggleOnline: () -> Unit,
    connecting: Boolean,
    dispatchReady: Boolean,
) {
    Surface(color = PelnenexColors.driverCard, shadowElevation = 8.dp) {
        Column {
            val label = when {
                connecting -> "در حال اتصال…"
                isOnline && dispatchReady -> "آنلاین · آماده دریافت سفر"
                isOnline -> "آنلاین · در انتظار آمادگی"
                else -> "آفلاین"
            }
            val dot = when {
                isOnline && dispatchReady -> PelnenexColors.driverSuccess
                isOnline || connecting -> PelnenexColors.driverWarning
                else -> PelnenexColors.driverTextMuted
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(value = isOnline || connecting, role = Role.Switch, onValueChange = { onToggleOnline() })
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.size(9.dp).background(dot, CircleShape))
                Spacer(Modifier.width(10.dp))
                Text(label, color = PelnenexColors.driverText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Switch(
                    checked = isOnline || connecting,
                    onCheckedChange = null,
                    colors = SwitchDefaults.colors(checkedTrackColor = PelnenexColors.driverSuccess),
                )
            }
            NavigationBar(containerColor = PelnenexColors.driverCard) {
                driverTabs.forEach { (key, title, icon) ->
                    NavigationBarItem(
                        selected = selectedTab == key,
                        onClick = { onSelect(key) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(title, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = PelnenexColors.driverPrimary,
                            indicatorColor = PelnenexColors.driverPrimaryTint,
                        ),
                    )
                }
            }
        }
    }
}
