/*
 * Draws the driver's profile tab in Compose: a header, a card with rating badge, avatar, name and
 * mobile, a grouped menu, and a separate logout card. Flags held with remember decide whether the
 * tab shows this layout, an info dialog over it, or a full ChangeVehicleScreen that replaces it.
 * The caller owns the session and data: token is only forwarded to ChangeVehicleScreen,
 * onRefreshInfo runs after a vehicle change finishes, and onLogout is wired straight to the logout
 * row. Private helpers draw the label/value rows, the menu rows and their inset dividers.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ContactSupport
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DriverProfileTab(
    token: String,
    driverInfo: DriverStatusResponse,
    onRefreshInfo: () -> Unit,
    onLogout: () -> Unit
) {
    // The context is read here in composable scope because LocalContext cannot be read inside the
    // click lambdas below; the toasts and the AppHealthActivity launch all reuse this one value.
    val context = LocalContext.current
    // remember keeps the flag across recompositions but not across configuration changes, so
    // rotating the device resets it to false and closes the dialog.
    var showInfoDialog by remember { mutableStateOf(false) }
    
    // Change vehicle request dialog
    var showChangeVehicleDialog by remember { mutableStateOf(false) }
    if (showChangeVehicleDialog) {
        AlertDialog(
            onDismissRequest = { showChangeVehicleDialog = false },
            confirmButton = {
                TextButton(onClick = { showChangeVehicleDialog = false }) { Text("بستن") }
            },
            title = {
                Text(
                    "تغییر خودرو",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    "برای درخواست تغییر خودرو با پشتیبانی تماس بگیرید. این بخش به‌زودی به‌صورت فرم هوشمند اضافه می‌شود.",
                    color = Color(0xFF555555)
                )
            }
        )
    }

    // ── Change vehicle screen state ──────────────────────────────────────────
    var showChangeVehicleScreen by remember { mutableStateOf(false) }
    // While this flag is true, the change-vehicle screen takes the whole tab. onDone closes it,
    // shows a long toast and calls onRefreshInfo so the caller can supply fresh driverInfo. onBack
    // only closes it and does not refresh.
    if (showChangeVehicleScreen) {
        ChangeVehicleScreen(
            token    = token,
            driverInfo = driverInfo,
            onDone = {
                showChangeVehicleScreen = false
                android.widget.Toast.makeText(
                    context,
                    "تغییر خودرو ثبت شد — در انتظار بررسی مدارک",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                onRefreshInfo()
            },
            onBack = { showChangeVehicleScreen = false }
        )
        // Returning early skips the profile column and the info dialog below. Because the flags
        // are declared above, they keep their values, so a showInfoDialog that was true shows
        // again once the screen closes.
        return
    }


    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .padding(horizontal = 20.dp)
    ) {
        Spacer(modifier = Modifier.height(0.dp))

        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "پروفایل",
                color = PelnenexColors.driverText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold
            )
            // The settings icon has no click handler. Its content description is read by
            // accessibility services.
            Icon(
                Icons.Filled.Settings, "تنظیمات",
                modifier = Modifier.size(22.dp),
                tint = PelnenexColors.driverTextMuted
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Profile card
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rating badge
            DriverRatingBadge(driverInfo.rating)

            // The 8dp gap separates the rating badge from the 60dp circular avatar that follows
            // it.
            Spacer(Modifier.width(8.dp))

            // Avatar
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(PelnenexColors.driverPrimaryTint),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Person, null,
                    modifier = Modifier.size(30.dp),
                    tint = PelnenexColors.driverPrimary
                )
            }

            Spacer(Modifier.width(14.dp))

            // weight(1f) gives the name column all the width left after the badge and avatar, so a
            // long name wraps inside the row instead of pushing past it.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    driverInfo.full_name,
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(3.dp))
                // A null mobile shows an empty line here, while the info dialog shows "—" for the
                // same case.
                Text(
                    driverInfo.mobile ?: "",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(26.dp))

        // Menu group
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 1.dp
        ) {
            Column {
                // Each menu row only flips local state or shows a toast, except the app health
                // row, which starts an activity. The dividers are placed between rows only, so
                // none appears after the last row.
                ProfileMenuRow(Icons.Filled.Person, "اطلاعات من") { showInfoDialog = true }
                ProfileMenuDivider()
                // This opens the full ChangeVehicleScreen through the early-return branch above.
                ProfileMenuRow(Icons.Filled.DirectionsCar, "تغییر خودرو") { showChangeVehicleScreen = true }
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Filled.InsertDriveFile, "مدارک") {
                    android.widget.Toast.makeText(context, "این بخش به‌زودی اضافه می‌شود", android.widget.Toast.LENGTH_SHORT).show()
                }
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Filled.Settings, "سلامت اپ") {
                    // The activity is started from the composition context captured at the top of
                    // the function.
                    context.startActivity(android.content.Intent(context, AppHealthActivity::class.java))
                }
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Filled.ContactSupport, "پشتیبانی") {
                    android.widget.Toast.makeText(context, "این بخش به‌زودی اضافه می‌شود", android.widget.Toast.LENGTH_SHORT).show()
                }
                ProfileMenuDivider()
                ProfileMenuRow(Icons.Filled.Info, "درباره ما") {
                    android.widget.Toast.makeText(context, "این بخش به‌زودی اضافه می‌شود", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Logout
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = PelnenexColors.driverCard,
            shadowElevation = 1.dp
        ) {
            // Passing driverDanger as the tint also makes ProfileMenuRow draw the label bold and
            // in the danger color, because it compares the tint with driverDanger.
            ProfileMenuRow(
                Icons.AutoMirrored.Filled.Logout,
                "خروج از حساب",
                tint = PelnenexColors.driverDanger,
                onClick = onLogout
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
    }

    // Info dialog
    if (showInfoDialog) {
        // This dialog is declared after the column, but AlertDialog opens in its own window, so
        // its place in the composition does not affect where it appears.
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = {
                TextButton(onClick = { showInfoDialog = false }) {
                    Text("بستن")
                }
            },
            title = {
                Text(
                    "اطلاعات من",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    InfoRow("نام و نام‌خانوادگی", driverInfo.full_name)
                    InfoRow("کد ملی", driverInfo.national_id ?: "—")
                    InfoRow("موبایل", driverInfo.mobile ?: "—")
                    InfoRow("شهر", driverInfo.city ?: "—")
                    InfoRow("گواهینامه", driverInfo.license_number ?: "—")
                    // A null colour leaves a trailing space, which trim removes. For example, a
                    // car_model of "X" with no colour gives "X" rather than "X ".
                    InfoRow("خودرو", "${driverInfo.car_model} ${driverInfo.car_color ?: ""}".trim())
                    // full_name and plate_number are passed with no null fallback, so the compiler
                    // requires them to be non-null Strings, unlike the fields that use "—".
                    InfoRow("پلاک", driverInfo.plate_number)
                    // rating and total_trips are nullable. Each is converted with toString, so a
                    // null value shows "—" instead of a number.
                    InfoRow("امتیاز", driverInfo.rating?.toString() ?: "—")
                    InfoRow("تعداد سفر", driverInfo.total_trips?.toString() ?: "—")
                }
            }
        )
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // SpaceBetween pushes the label and the value to opposite ends. Top alignment keeps their
    // first lines level when a long value wraps onto more lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label,
            color = PelnenexColors.driverTextMuted,
            fontSize = 13.sp
        )
        Text(
            value,
            color = PelnenexColors.driverText,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun ProfileMenuRow(
    icon: ImageVector,
    label: String,
    tint: Color = PelnenexColors.driverTextMuted,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole padded 18dp by 16dp area receives touches and
    // shows the ripple, not just the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(21.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        // Only a tint equal to driverDanger switches the label to the danger color and bold
        // weight. The default muted tint and any other tint give normal weight in driverText.
        Text(
            label,
            color = if (tint == PelnenexColors.driverDanger) PelnenexColors.driverDanger else PelnenexColors.driverText,
            fontSize = 14.5.sp,
            fontWeight = if (tint == PelnenexColors.driverDanger) FontWeight.Bold else FontWeight.Normal
        )
    }
}

@Composable
private fun ProfileMenuDivider() {
    // The 52dp start inset places the divider near where labels begin in ProfileMenuRow (18dp
    // padding + 21dp icon + 14dp spacer = 53dp), so the line runs under the text rather than under
    // the icons.
    HorizontalDivider(
        modifier = Modifier.padding(start = 52.dp),
        color = PelnenexColors.driverBorder
    )
}
