/*
 * Wraps a Material AlertDialog whose confirm button takes the trip accent colour and can be held
 * disabled through confirmEnabled. onDismiss serves both a tap outside the dialog and the optional
 * cancel button, so the caller has one path for closing.
 */
package ir.pelnenex.taxi

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * A trip notice or question with one confirming button. [showDismissButton] adds «انصراف» for
 * questions; a plain notice closes with its only button or from outside.
 */
@Composable
fun DriverTripConfirmationDialog(
    title: String,
    message: String,
    positiveText: String,
    showDismissButton: Boolean = false,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With showDismissButton false, dismissButton is null and only the confirm button is drawn;
    // even with confirmEnabled false, a tap outside still reaches onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Text(message, fontSize = 13.5.sp, lineHeight = 22.sp) },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = confirmEnabled,
                colors = ButtonDefaults.buttonColors(containerColor = DriverTripAccent),
            ) { Text(positiveText) }
        },
        dismissButton = if (showDismissButton) {
            { TextButton(onClick = onDismiss) { Text("انصراف") } }
        } else null,
    )
}
