/*
 * Shows a Material 3 dialog that collects a trip's four-digit pickup code and hands each edit,
 * confirm and dismiss back to the caller, which owns the code, error, pending and online values.
 * The field locks and the confirm button shows a waiting label while pending is true.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Asks for the four-digit code. Only digits are taken, up to four; the server's answer to a wrong
 * code ([error]) shows under the field until the code is edited.
 */
@Composable
fun DriverPickupCodeDialog(
    title: String,
    message: String,
    confirmText: String,
    code: String,
    error: String?,
    pending: Boolean,
    online: Boolean,
    onCodeChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text(message, fontSize = 13.5.sp)
                // The number-password keyboard hides the typed digits; editing is locked while a
                // submitted code is pending.
                OutlinedTextField(
                    value = code,
                    onValueChange = { onCodeChange(it.filter(Char::isDigit).take(4)) },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = { Text("کد چهاررقمی") },
                    singleLine = true,
                    isError = error != null,
                    enabled = !pending,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                error?.let { Text(it, color = PelnenexColors.driverDanger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                // Offline, this hint explains why confirm stays disabled; confirm needs exactly
                // four digits, no pending check and a live connection.
                if (!online) {
                    Text("برای تأیید کد، اتصال به سرور لازم است.", color = PelnenexColors.driverTextMuted, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = code.length == 4 && !pending && online,
                colors = ButtonDefaults.buttonColors(containerColor = DriverTripAccent),
            ) { Text(if (pending) "در انتظار تأیید سرور…" else confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
    )
}
