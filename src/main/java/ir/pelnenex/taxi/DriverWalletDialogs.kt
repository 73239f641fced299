/*
 * Three modal dialogs for a driver's wallet: one saves the payout bank account, one requests a
 * withdrawal and one picks a top-up amount, and a shared pill draws the quick amounts. Each dialog
 * keeps only its own input text in remembered state and recomputes validity on every
 * recomposition. It passes the cleaned value to onSubmit and never closes itself, since dismissal
 * and account changes only invoke callbacks. The caller supplies loading and error. While loading
 * is true the text fields and the main button are disabled, and the button shows a spinner instead
 * of its label.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.PaddingValues

/**
 * Dialog that captures the driver's payout sheba (IBAN) and account owner name.
 */
@Composable
fun BankAccountDialog(
    initialSheba: String,
    initialOwner: String,
    loading: Boolean,
    error: String?,
    onSubmit: (sheba: String, owner: String) -> Unit,
    onDismiss: () -> Unit
) {
    // The sheba is kept as its digits only, at most 24 of them.
    var ibanDigits by remember { mutableStateOf(initialSheba.filter { it.isDigit() }.take(24)) }
    // remember has no keys, so if initialSheba or initialOwner change while the dialog stays
    // shown, the fields keep the driver's edits and are not reset.
    var owner by remember { mutableStateOf(initialOwner) }

    // Valid only at exactly 24 digits. A pasted "IR12 3456 ..." keeps only its digits, so the "IR"
    // letters never count toward the 24.
    val ibanValid = ibanDigits.length == 24
    // An owner made only of spaces, such as "   ", is invalid because the check runs on the
    // trimmed text.
    val ownerValid = owner.trim().isNotEmpty()
    // Also false while loading, so the save button cannot start a second submit during a pending
    // one.
    val canSave = ibanValid && ownerValid && !loading

    // Back press or an outside tap only calls onDismiss; the caller must remove the dialog from
    // composition to hide it.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 10.dp
        ) {
            Column(modifier = Modifier.padding(24.dp).fillMaxWidth()) {
                Text(
                    "حساب بانکی تسویه",
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "یک بار ثبت کن؛ از این به بعد تسویه فقط با یک مبلغ انجام می‌شود. نام بانک خودکار از روی شبا تشخیص داده می‌شود.",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 12.5.sp
                )

                Spacer(Modifier.height(14.dp))
                // The "IR" leading icon is display-only. The state and the submitted value hold
                // the bare 24 digits without the country letters.
                OutlinedTextField(
                    value = ibanDigits,
                    onValueChange = { ibanDigits = it.filter(Char::isDigit).take(24) }, // digits only
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("شماره شبا (IBAN)") },
                    leadingIcon = { Text("IR", color = PelnenexColors.driverTextMuted, fontWeight = FontWeight.Bold) },
                    supportingText = {
                        // Digit counter while the sheba is still incomplete.
                        if (ibanDigits.isNotEmpty() && !ibanValid) Text("${ibanDigits.length}/24", fontSize = 11.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Spacer(Modifier.height(10.dp))
                // Capped at 60 characters. Trimming happens only on submit, so the field still
                // shows any leading or trailing spaces.
                OutlinedTextField(
                    value = owner,
                    onValueChange = { owner = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("نام صاحب حساب") },
                    singleLine = true
                )

                // A caller-supplied message, such as a server rejection, is shown under the
                // fields; null hides the message and its spacer.
                if (error != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, color = PelnenexColors.driverDanger, fontSize = 12.5.sp)
                }

                Spacer(Modifier.height(18.dp))
                // Sends the digits-only sheba and the trimmed owner name. The button can only be
                // pressed when canSave holds.
                Button(
                    onClick = { onSubmit(ibanDigits, owner.trim()) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = canSave,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary)
                ) {
                    // The spinner replaces the label, so the button keeps its 52dp height while
                    // loading.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White
                        )
                    } else {
                        Text("ذخیره‌ی حساب", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Dialog that collects a withdrawal amount and shows the payout account. */
@Composable
fun WithdrawDialog(
    withdrawable: Long,
    minWithdraw: Long,
    bankName: String,
    shebaDigits: String,
    ownerName: String,
    loading: Boolean,
    error: String?,
    onSubmit: (amountToman: Long) -> Unit,
    onChangeAccount: () -> Unit,
    onDismiss: () -> Unit
) {
    // Starts empty each time the dialog enters composition; nothing is pre-filled from
    // withdrawable.
    var amountText by remember { mutableStateOf("") }
    // Empty text becomes 0. The field keeps at most 9 digits, so the largest value is 999,999,999,
    // which fits in a Long without overflow.
    val amount = amountText.toLongOrNull() ?: 0L
    // Both bounds are inclusive. With minWithdraw 50,000 and withdrawable 30,000, no amount
    // satisfies both, so submit stays disabled.
    val amountValid = amount >= minWithdraw && amount <= withdrawable
    val canSubmit = amountValid && !loading

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 10.dp
        ) {
            Column(modifier = Modifier.padding(24.dp).fillMaxWidth()) {
                Text(
                    "تسویه‌ی درآمد",
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "حداکثر قابل برداشت: ${withdrawable.toMoney()} تومان",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.sp
                )

                // Payout account summary with a button to change it.
                Spacer(Modifier.height(14.dp))
                // Summary of the account that payouts go to, with an edit button that hands
                // control back to the caller.
                Surface(shape = RoundedCornerShape(14.dp), color = PelnenexColors.driverBg) {
                    Row(
                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.AccountBalance,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = PelnenexColors.driverPrimaryDark
                        )
                        Spacer(Modifier.width(9.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank bank name falls back to a generic "bank account" label.
                            Text(
                                bankName.ifBlank { "حساب بانکی" },
                                color = PelnenexColors.driverText,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Only the last four sheba digits are shown; a shorter string is shown
                            // whole. The owner is appended after three spaces only when it is not
                            // blank.
                            Text(
                                "شبا …${shebaDigits.takeLast(4)}${if (ownerName.isNotBlank()) "   $ownerName" else ""}",
                                color = PelnenexColors.driverTextMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Disabled while a request is pending. The caller decides whether to close
                        // this dialog and open the account dialog.
                        TextButton(
                            onClick = onChangeAccount,
                            enabled = !loading,
                            contentPadding = PaddingValues(horizontal = 6.dp)
                        ) { Text("ویرایش", fontSize = 12.5.sp, color = PelnenexColors.driverPrimary) }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Pasted text keeps only digits, at most 9 of them; "12,000" becomes "12000".
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it.filter(Char::isDigit).take(9) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("مبلغ (تومان)") },
                    trailingIcon = {
                        // Fills in the whole withdrawable amount.
                        TextButton(onClick = { amountText = withdrawable.toString() }) {
                            // The "all" button writes withdrawable.toString() straight into the
                            // field. If that is below minWithdraw, the minimum hint below appears.
                            Text("همه", fontSize = 12.sp)
                        }
                    },
                    supportingText = {
                        if (amount > 0) Text("${amount.toMoney()} تومان", fontSize = 11.5.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )

                // Live bounds hint so the driver understands why a button might be disabled.
                if (amountText.isNotEmpty() && amount < minWithdraw) {
                    // The minimum is checked first. When minWithdraw exceeds withdrawable, an
                    // amount can break both bounds and the minimum message wins. A typed "0" also
                    // lands here whenever minWithdraw is above 0.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "حداقل مبلغ برداشت ${minWithdraw.toMoney()} تومان است",
                        color = PelnenexColors.driverDanger,
                        fontSize = 12.sp
                    )
                } else if (amountText.isNotEmpty() && amount > withdrawable) {
                    // Reached only when the amount is at least minWithdraw but above withdrawable,
                    // for example 80,000 against a balance of 60,000.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "مبلغ بیشتر از حد قابل برداشت است",
                        color = PelnenexColors.driverDanger,
                        fontSize = 12.sp
                    )
                }

                // The error is shown after the bounds hint, so both can appear at once.
                if (error != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, color = PelnenexColors.driverDanger, fontSize = 12.5.sp)
                }

                Spacer(Modifier.height(18.dp))
                // Submits the parsed Long. This is reachable only when the amount lies within both
                // bounds and no request is loading.
                Button(
                    onClick = { onSubmit(amount) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary)
                ) {
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White
                        )
                    } else {
                        Text("ثبت درخواست تسویه", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Dialog for choosing a wallet top-up amount. */
@Composable
fun TopupAmountDialog(
    loading: Boolean,
    onSubmit: (amountToman: Long) -> Unit,
    onDismiss: () -> Unit
) {
    // Holds only a custom amount typed by the driver. It stays empty while a quick pill is
    // selected.
    var amountText by remember { mutableStateOf("") }
    // Quick-pick amounts (Toman). Picking one clears the field; typing a custom amount clears the selection.
    val quickAmounts = listOf(50_000L, 100_000L, 200_000L, 500_000L)
    // Holds the chosen quick amount, or null when the typed text is in use.
    var selectedQuick by remember { mutableStateOf<Long?>(null) }
    // A selected pill takes priority over the text. With no pill and an empty field, the amount is
    // null.
    val amount = selectedQuick ?: amountText.filter(Char::isDigit).toLongOrNull()
    // Matches the minimum quoted in the hint text shown under the pay button.
    val minTopupToman = 10_000L

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 10.dp
        ) {
            Column(modifier = Modifier.padding(24.dp).fillMaxWidth()) {
                Text(
                    "شارژ کیف پول",
                    color = PelnenexColors.driverText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "مبلغ را انتخاب کن (تومان)",
                    color = PelnenexColors.driverTextMuted,
                    fontSize = 13.sp
                )

                Spacer(Modifier.height(16.dp))
                // Two rows of quick amounts.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The first two quick amounts fill row one and the rest fill row two. Each
                    // pill has weight 1, so the pills in a row share the width equally.
                    quickAmounts.take(2).forEach { q ->
                        AmountPill(q, selected = selectedQuick == q, modifier = Modifier.weight(1f)) {
                            // Clearing the text keeps the field from contradicting the selected
                            // pill.
                            selectedQuick = q; amountText = ""
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // drop(2) puts every amount after the second into this row, so a longer list
                    // would widen this row only.
                    quickAmounts.drop(2).forEach { q ->
                        AmountPill(q, selected = selectedQuick == q, modifier = Modifier.weight(1f)) {
                            selectedQuick = q; amountText = ""
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))
                // Typing any digit deselects the pill. Clearing the field to empty leaves
                // selectedQuick as it is, which is already null after typing.
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it.filter(Char::isDigit).take(9); if (amountText.isNotEmpty()) selectedQuick = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("مبلغ دلخواه") },
                    supportingText = {
                        val a = amountText.toLongOrNull()
                        if (a != null && a > 0) Text("${a.toMoney()} تومان", fontSize = 11.5.sp)
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )

                Spacer(Modifier.height(20.dp))
                // A null amount counts as 0, so the button is disabled until something is chosen;
                // 9,999 is also below the minimum and disabled.
                val canPay = (amount ?: 0L) >= minTopupToman && !loading
                // amount?.let passes only a non-null amount. The enabled check already ensures it
                // is at least 10,000.
                Button(
                    onClick = { amount?.let(onSubmit) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = canPay,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary)
                ) {
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White
                        )
                    } else {
                        Text("پرداخت", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // A null amount maps to the minimum itself, so the hint stays hidden until
                // something is entered. A typed 5,000 or 0 shows it.
                if ((amount ?: minTopupToman) < minTopupToman) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "حداقل مبلغ شارژ ۱۰٬۰۰۰ تومان است",
                        color = PelnenexColors.driverDanger,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * A rounded, clickable tile showing one formatted amount, used for the top-up quick picks.
 * Selection swaps the tile color to the primary color and the text to white. The caller's
 * modifier, such as a row weight, is applied before clickable, so the click area covers the whole
 * tile.
 */
@Composable
fun AmountPill(
    amount: Long,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(13.dp)
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = shape,
        color = if (selected) PelnenexColors.driverPrimary else PelnenexColors.driverBg
    ) {
        // Vertical padding only; the tile width comes from the caller's modifier, and the text is
        // centred within it.
        Text(
            amount.toMoney(),
            modifier = Modifier.padding(vertical = 13.dp),
            color = if (selected) Color.White else PelnenexColors.driverText,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
