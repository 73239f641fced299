package ir.pelnenex.taxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Persian and Arabic-Indic digits become ASCII and everything else is dropped, so the plate string
 * sent to the server always reads like "12 ب 345 - ایران 67" whatever keyboard was used.
 */
internal fun plateDigits(value: String, length: Int): String = value
    .map { ch ->
        when (ch) {
            in '۰'..'۹' -> '0' + (ch - '۰')
            in '٠'..'٩' -> '0' + (ch - '٠')
            else -> ch
        }
    }
    .filter { it in '0'..'9' }
    .joinToString("")
    .take(length)

/** The letter box takes letters only; "الف" is the one plate letter written with three. */
internal fun plateLetter(value: String): String = value.filter { it.isLetter() }.take(3)

/**
 * The four boxes of an Iranian plate, laid out left to right as on the plate itself: two digits,
 * the letter, three digits, then the province code after «ایران».
 */
@Composable
fun IranPlateInput(
    left: String,
    letter: String,
    middle: String,
    region: String,
    onLeft: (String) -> Unit,
    onLetter: (String) -> Unit,
    onMiddle: (String) -> Unit,
    onRegion: (String) -> Unit,
) {
    val digits = KeyboardOptions(keyboardType = KeyboardType.Number)
    // The plate reads left to right even inside the right-to-left form.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(left, { onLeft(plateDigits(it, 2)) }, Modifier.weight(1f),
                label = { Text("دو رقم", fontSize = 11.sp) }, singleLine = true, keyboardOptions = digits)
            OutlinedTextField(letter, { onLetter(plateLetter(it)) }, Modifier.weight(1f),
                label = { Text("حرف", fontSize = 11.sp) }, singleLine = true)
            OutlinedTextField(middle, { onMiddle(plateDigits(it, 3)) }, Modifier.weight(1.3f),
                label = { Text("سه رقم", fontSize = 11.sp) }, singleLine = true, keyboardOptions = digits)
            OutlinedTextField(region, { onRegion(plateDigits(it, 2)) }, Modifier.weight(1f),
                label = { Text("ایران", fontSize = 11.sp) }, singleLine = true, keyboardOptions = digits)
        }
    }
}
