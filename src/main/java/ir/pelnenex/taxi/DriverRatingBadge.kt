/*
 * Shows a driver's rating as a rounded pill holding a star icon and the rating text. The text
 * comes from driverRatingText, so a null or invalid rating appears as a dash.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DriverRatingBadge(rating: Double?, dark: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = if (dark) Color(0x22FFFFFF) else PelnenexColors.driverPrimaryTint,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Star,
                contentDescription = "امتیاز راننده",
                modifier = Modifier.size(17.dp),
                tint = Color(0xFFFFC44D),
            )
            Spacer(Modifier.width(4.dp))
            Text(
                driverRatingText(rating),
                color = if (dark) Color.White else PelnenexColors.driverText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
