/*
 * Shows the end-of-trip rating form: star choice and optional comment live in saveable state here,
 * while the caller owns the loading flag and error text and feeds them back in. While loading,
 * every control is disabled and the submit label changes. Submitting hands the chosen stars and
 * the trimmed comment to onSubmit; skipping calls onSkip with nothing.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * After a completed trip the driver rates the passenger from one to five stars, with an optional
 * comment, or skips. Submitting needs a star; while it is sent both buttons wait.
 */
@Composable
fun DriverRatingScreen(
    loading: Boolean,
    error: String?,
    onSubmit: (Int, String) -> Unit,
    onSkip: () -> Unit,
) {
    // Zero means no star chosen yet, and the submit button stays disabled until a star is tapped;
    // rememberSaveable keeps the choice across configuration changes.
    var stars by rememberSaveable { mutableIntStateOf(0) }
    var comment by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(PelnenexColors.driverBg).safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("سفر به پایان رسید", color = PelnenexColors.driverText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("به مسافر امتیاز دهید", color = PelnenexColors.driverTextMuted, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        // Tapping star n sets stars to n, and stars 1..n draw filled; e.g. tapping the third gives
        // stars = 3, three filled stars and two outlines. Tapping the same star again keeps the
        // value, so the choice can be changed but not cleared back to zero.
        Row {
            for (value in 1..5) {
                // Disabled while loading so the value being sent cannot change under the request.
                IconButton(onClick = { stars = value }, enabled = !loading) {
                    Icon(
                        if (value <= stars) Icons.Filled.Star else Icons.Outlined.StarOutline,
                        contentDescription = "امتیاز $value",
                        modifier = Modifier.size(36.dp),
                        tint = if (value <= stars) Color(0xFFFFC44D) else PelnenexColors.driverTextMuted,
                    )
                }
            }
        }
        OutlinedTextField(
            value = comment,
            onValueChange = { if (it.length <= 300) comment = it },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            label = { Text("نظر شما (اختیاری)") },
            enabled = !loading,
            maxLines = 3,
        )
        // Shown only when the caller passes a non-null error, below the comment field.
        error?.let { Text(it, color = PelnenexColors.driverDanger, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(20.dp))
        // Surrounding whitespace is trimmed on send, so a comment of only spaces reaches onSubmit
        // as an empty string.
        Button(
            onClick = { onSubmit(stars, comment.trim()) },
            enabled = stars > 0 && !loading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
        ) { Text(if (loading) "در حال ثبت…" else "ثبت امتیاز", fontWeight = FontWeight.Bold) }
        // Skip is blocked during loading as well, so a rating in flight cannot be overtaken by a
        // skip.
        TextButton(onClick = onSkip, enabled = !loading) { Text("بعداً", color = PelnenexColors.driverTextMuted) }
    }
}
