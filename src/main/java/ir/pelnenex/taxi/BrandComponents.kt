/*
 * Shared Compose pieces for the app's screens: a three-tab bottom bar, a round account button and
 * an effect that sets the status-bar icon contrast. The bottom bar reports taps through a callback
 * with a string key. It highlights the tab whose key equals the caller's selected value, so the
 * caller owns the selection state. The driver flag swaps the third tab and the accent colors. The
 * status-bar effect changes window state while it is in composition and puts back the earlier
 * setting when it leaves or its inputs change.
 */
package ir.pelnenex.taxi

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * Tapping a tab only calls onSelect with its key, and nothing changes on screen until the caller
 * passes that key back as selected. If selected matches no key, no tab is highlighted.
 */
@Composable
fun BrandNavigation(
    selected: String,
    driver: Boolean,
    onSelect: (String) -> Unit,
) {
    val accent = if (driver) PelnenexColors.driverAccent else PelnenexColors.paxPrimary
    // The third tab's key depends on the mode: "wallet" for drivers and "profile" otherwise, so
    // callers must compare against the key for the current mode.
    val thirdKey = if (driver) "wallet" else "profile"
    val thirdLabel = if (driver) "مالی" else "حساب"
    val thirdIcon = if (driver) Icons.Filled.AccountBalanceWallet else Icons.Filled.Person
    val items = listOf(
        Triple("home", "خانه", Icons.Filled.Home),
        Triple("trips", "سفرها", Icons.Filled.History),
        Triple(thirdKey, thirdLabel, thirdIcon),
    )

    Surface(color = PelnenexColors.paxCard) {
        Column {
            HorizontalDivider(color = PelnenexColors.paxBorder)
            // navigationBarsPadding keeps the tabs above the system navigation bar when content is
            // drawn edge to edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                items.forEach { (key, label, icon) ->
                    val active = selected == key
                    // weight(1f) gives each of the three tabs an equal share of the row and makes
                    // the whole column the tap target.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onSelect(key) }
                            .padding(top = 10.dp, bottom = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            icon,
                            contentDescription = label,
                            modifier = Modifier.size(24.dp),
                            tint = if (active) {
                                if (driver) PelnenexColors.driverPrimary else accent
                            } else PelnenexColors.paxTextMuted,
                        )
                        Text(
                            text = label,
                            color = if (active) PelnenexColors.paxText else PelnenexColors.paxTextMuted,
                            fontSize = 11.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        )
                        Spacer(Modifier.height(5.dp))
                        // The underline bar is laid out even when inactive, just transparent, so
                        // active and inactive tabs keep the same height.
                        Box(
                            modifier = Modifier
                                .width(24.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(if (active) accent else Color.Transparent),
                        )
                    }
                }
            }
        }
    }
}

/**
 * A circular 44 dp account button. With dark set, it uses a fixed dark fill with a white icon;
 * otherwise it uses the light tint with the regular text color.
 */
@Composable
fun BrandAvatar(
    onClick: () -> Unit,
    dark: Boolean = false,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        shape = CircleShape,
        color = if (dark) Color(0xFF2B3C54) else PelnenexColors.driverPrimaryTint,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = "حساب کاربری",
                modifier = Modifier.size(23.dp),
                tint = if (dark) Color.White else PelnenexColors.paxText,
            )
        }
    }
}

/**
 * A light status-bar appearance means dark icons, so it is set to the inverse of darkBackground:
 * on a dark background the icons turn light.
 */
@Composable
fun BrandStatusBar(darkBackground: Boolean) {
    // The as? cast yields null when the context is not an Activity; then the controller stays null
    // and the effect changes nothing.
    val activity = LocalContext.current as? Activity
    // Keyed on activity and darkBackground. When either changes, the old effect is disposed and
    // restores its saved value before the new one reads and sets it again.
    DisposableEffect(activity, darkBackground) {
        val controller = activity?.let { WindowCompat.getInsetsController(it.window, it.window.decorView) }
        // Saved before the change so onDispose can restore it. It is null only when there is no
        // controller.
        val oldValue = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = !darkBackground
        onDispose {
            // Restore the status bar appearance that was active before this effect
            if (oldValue != null) {
                controller?.isAppearanceLightStatusBars = oldValue
            }
        }
    }
}
