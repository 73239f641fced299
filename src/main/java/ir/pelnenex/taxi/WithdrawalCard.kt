/*
 * Draws one withdrawal request as a rounded card: a header row with the amount in toman and the
 * status, then a line with the date and account, an optional tracking number and office note, and
 * a cancel button for pending requests. The status string picks the status color. The card holds
 * no state, and cancelling is left to the caller's onCancel.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One withdrawal request: amount, status, account and the office's note. Only a request that is
 * still "pending" offers the cancel button; once the office has decided, it cannot be taken back.
 */
@Composable
fun WithdrawalCard(withdrawal: WithdrawalItem, onCancel: () -> Unit) {
    // Any status not listed here, including "pending" or a new code from the server, gets the
    // warning color.
    val statusColor = when (withdrawal.status) {
        "paid", "approved" -> PelnenexColors.driverSuccess
        "rejected", "cancelled" -> PelnenexColors.driverDanger
        else -> PelnenexColors.driverWarning
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = PelnenexColors.driverCard,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${withdrawal.amount.toMoney()} تومان",
                    color = PelnenexColors.driverText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The server's status label is shown when present; otherwise the raw status code
                // is shown.
                Text(
                    withdrawal.status_display ?: withdrawal.status,
                    color = statusColor,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The same date rule as the wallet row: Jalali text when not null, otherwise the
            // shortened ISO timestamp.
            val date = withdrawal.created_at_jalali ?: formatShortDate(withdrawal.created_at)
            // Blank parts become null through takeIf and are dropped by listOfNotNull, and only
            // the last four characters of the sheba number are shown, so a sheba ending in 6789
            // gives "شبا …6789"; with neither part the result is "".
            val account = listOfNotNull(
                withdrawal.bank_name?.takeIf { it.isNotBlank() },
                withdrawal.sheba_number?.takeIf { it.isNotBlank() }?.let { "شبا …${it.takeLast(4)}" },
            ).joinToString("  ")
            // With no account text the date stands alone, so the line never ends in trailing
            // spaces.
            Text(
                if (account.isEmpty()) date else "$date  $account",
                color = PelnenexColors.driverTextMuted,
                fontSize = 11.5.sp,
            )
            if (!withdrawal.ref_id.isNullOrBlank()) {
                Text("شماره پیگیری ${withdrawal.ref_id}", color = PelnenexColors.driverTextMuted, fontSize = 11.5.sp)
            }
            if (!withdrawal.admin_note.isNullOrBlank()) {
                Text(withdrawal.admin_note, color = PelnenexColors.driverTextMuted, fontSize = 11.5.sp)
            }
            // The button depends on the raw status, not the display label, so a translated label
            // cannot hide or show it; pressing it only calls onCancel.
            if (withdrawal.status == "pending") {
                TextButton(onClick = onCancel) {
                    Text("لغو درخواست", color = PelnenexColors.driverDanger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
