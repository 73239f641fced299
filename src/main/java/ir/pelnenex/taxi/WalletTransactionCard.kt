/*
 * Draws one wallet ledger entry as a rounded card with two parts: a weighted left column holding
 * the label, a date line and an optional description, and a right-aligned column holding the
 * signed amount and the balance after it. The amount's sign sets both the plus prefix and the
 * success or danger color. The row holds no state.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of the driver's wallet ledger: what it was, when, the signed amount and the balance
 * after it. A zero amount counts as credit, as in the passenger's list.
 */
@Composable
fun WalletTransactionCard(item: WalletTransactionItem) {
    // Computed once and used for both the prefix and the color, so they always agree; an amount of
    // 0 shows with a plus and the success color.
    val isCredit = item.amount >= 0
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = PelnenexColors.driverCard,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(14.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight gives this column whatever width the amount column and spacer leave, so a
            // long label wraps here instead of pushing the amount out of the row.
            Column(Modifier.weight(1f)) {
                // The server's label wins; the raw kind code is the fallback.
                Text(
                    item.kind_display ?: item.kind,
                    color = PelnenexColors.driverText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                // Only a null Jalali text falls back to formatShortDate; a blank string from the
                // server is shown as it is.
                val date = item.created_at_jalali ?: formatShortDate(item.created_at)
                // The trip code is prefixed only when it is non-blank, so a trip_code of "A12"
                // gives "سفر A12" followed by the date, and maxLines keeps this to one line.
                Text(
                    if (!item.trip_code.isNullOrBlank()) "سفر ${item.trip_code}  $date" else date,
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                )
                if (!item.description.isNullOrBlank()) {
                    Text(item.description, color = PelnenexColors.driverTextMuted, fontSize = 11.5.sp)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.End) {
                // Only credits get an added sign; a negative amount goes to toMoney with no
                // prefix.
                Text(
                    if (isCredit) "+${item.amount.toMoney()}" else item.amount.toMoney(),
                    color = if (isCredit) PelnenexColors.driverSuccess else PelnenexColors.driverDanger,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "مانده ${item.balance_after.toMoney()}",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
