/*
 * Shows the signed-in passenger's mobile and an editable name, and links to the wallet, trips and
 * logout. When the token is first composed, the profile is fetched once, and the name field is
 * filled only if it is still empty. Saving sends the trimmed name and turns the server's answer
 * into a notice, which is a text paired with an error flag. A failed profile load is silently
 * ignored and leaves the field blank. Logout goes through a confirmation sheet before `onLogout`
 * runs.
 */
package ir.pelnenex.taxi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The passenger's account: the name (editable through `api/profile/name/`), mobile and links. */
@Composable
fun PassengerProfileTab(
    token: String,
    mobile: String?,
    onLogout: () -> Unit,
    onOpenWallet: () -> Unit,
    onOpenHome: () -> Unit,
    onOpenTrips: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the token, so switching accounts clears the name instead of showing the previous
    // account's value until the new profile arrives.
    var name by remember(token) { mutableStateOf("") }
    // Disables the field and puts the button into its loading state for the whole save, so the
    // name cannot change mid-request.
    var saving by remember { mutableStateOf(false) }
    // The second value is true for an error; null hides the notice, and any edit resets it to
    // null.
    var notice by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var logoutOpen by remember { mutableStateOf(false) }
    // Restarts, and cancels the running load, whenever the token changes; cancellation is rethrown
    // so it is not mistaken for a failed request.
    LaunchedEffect(token) {
        try {
            val outcome = Repositories.profiles.getProfile(token)
            // A name typed before the profile arrived is kept.
            if (outcome.isSuccessful && name.isEmpty()) name = outcome.body()?.name.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
    // Confirming closes the sheet first, then calls `onLogout`.
    if (logoutOpen) {
        PaxLogoutSheet(onDismiss = { logoutOpen = false }, onConfirm = {
            logoutOpen = false
            onLogout()
        })
    }
    Column(Modifier.fillMaxSize().background(Color.White)) {
        PaxHeader("حساب کاربری", onBack = onOpenHome)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text("شماره همراه", color = PassengerDesign.muted, fontSize = 12.sp)
            Text(mobile ?: "—", color = PassengerDesign.ink, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Input is cut to 60 characters, so a pasted 75-character name keeps its first 60.
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it.take(60)
                    notice = null
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("نام و نام خانوادگی") },
                enabled = !saving,
            )
            Spacer(Modifier.height(8.dp))
            notice?.let { (text, error) -> PaxNotice(text, error) }
            Spacer(Modifier.height(8.dp))
            // Enabled only for a non-blank name; the request carries it trimmed, so "  x  " is
            // sent as "x".
            PaxButton("ذخیره نام", {
                saving = true
                scope.launch {
                    // The notice is the success text with false; otherwise, when the request
                    // fails, the server's error via `serverError` or a text for the HTTP code, or
                    // a text for the exception, each with true.
                    notice = try {
                        val outcome = Repositories.profiles.updateProfileName(token, UpdateNameBody(name.trim()))
                        if (outcome.isSuccessful) "نام ذخیره شد" to false
                        else (serverError(outcome.errorText) ?: passengerDataHttpError(outcome.code())) to true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        passengerDataException(e) to true
                    } finally {
                        // Runs on success, failure and cancellation alike, so the field is never
                        // left disabled.
                        saving = false
                    }
                }
            }, enabled = name.isNotBlank(), loading = saving)
            Spacer(Modifier.height(24.dp))
            PaxSecondary("کیف پول", onOpenWallet)
            Spacer(Modifier.height(8.dp))
            PaxSecondary("سفرهای من", onOpenTrips)
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = { logoutOpen = true }) { Text("خروج از حساب", color = PassengerDesign.red) }
        }
    }
}
