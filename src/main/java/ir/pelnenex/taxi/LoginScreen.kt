/*
 * Runs a two-step phone login in which the user picks driver or passenger, enters a mobile number,
 * asks for a one-time code through sendOtp, then submits the six-digit code through submitOtp,
 * which is handed onLoggedIn. LoginScreen owns all the state and passes setter lambdas to sendOtp
 * so its coroutine can write back into it. otpSent switches the form between the number step and
 * the code step. resendInSeconds drives a once-a-second countdown and also blocks resending until
 * it reaches zero. loading disables the inputs, role pills and buttons while a request runs.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LoginScreen(onLoggedIn: (String, String, String?) -> Unit) {
    var mobile by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var otpSent by rememberSaveable { mutableStateOf(false) }
    // mobile, code, otpSent, role and the countdown use rememberSaveable, so they survive
    // recreation such as rotation. loading and error use plain remember, so they come back as
    // false and null.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var role by rememberSaveable { mutableStateOf("driver") }
    var resendInSeconds by rememberSaveable { mutableStateOf(0) }

    // Every role-dependent choice below (accent colour, tint, icon, title and subtitle) keys off
    // this one comparison, so any role other than "driver" is drawn as passenger.
    val isDriver = role == "driver"
    val accent = if (isDriver) PelnenexColors.driverPrimary else PelnenexColors.paxPrimary
    val accentTint = if (isDriver) PelnenexColors.driverAccentTint else PelnenexColors.paxPrimaryTint
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The effect is keyed on resendInSeconds, so each decrement restarts it and waits another
    // second. For example, 120 counts down to 0 in about 120 seconds, then the effect does nothing
    // until the value is set above zero again.
    LaunchedEffect(otpSent, resendInSeconds) {
        if (otpSent && resendInSeconds > 0) {
            delay(1000)
            resendInSeconds -= 1
        }
    }

    // imePadding together with the scrolling Column keeps the form reachable when the keyboard
    // takes up part of the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .imePadding()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // App logomark: rounded square with role-colored tint and glyph
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(accentTint),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (isDriver) Icons.Filled.DirectionsCar else Icons.Filled.NearMe,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = accent,
                )
            }
            Spacer(Modifier.height(18.dp))
            // The title is picked from four strings by isCargoApp and the role, and the choice is
            // then passed through tenantBrand.
            Text(
                text = tenantBrand(
                    if (isCargoApp()) {
                        if (isDriver) "راهدان راننده وانت" else "راهدان بار"
                    } else {
                        if (isDriver) "راهدان راننده" else "راهدان مسافر"
                    }
                ),
                color = PelnenexColors.driverText, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (isDriver) "برای شروع فعالیت وارد شوید" else "سفر بعدی\u200cتان از اینجا شروع می\u200cشود",
                color = PelnenexColors.driverTextMuted, fontSize = 14.sp,
            )
            Spacer(Modifier.height(32.dp))
            // The chosen role is sent with the login and picks the app that opens after it.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Taps are ignored while loading, so the role cannot change while a request that
                // uses it is in flight.
                RolePill("راننده", selected = isDriver, modifier = Modifier.weight(1f)) { if (!loading) role = "driver" }
                RolePill("مسافر", selected = !isDriver, modifier = Modifier.weight(1f)) { if (!loading) role = "passenger" }
            }
            Spacer(Modifier.height(20.dp))

            if (!otpSent) {
                // The filter keeps only characters that digitToIntOrNull accepts and re-emits
                // their numeric value, so Unicode decimal digits become ASCII. For example, typing
                // "۰۹۱۲-" leaves "0912". The result is then cut to 11 characters.
                OutlinedTextField(
                    value = mobile,
                    onValueChange = { input -> mobile = input.mapNotNull { it.digitToIntOrNull()?.toString() }.joinToString("").take(11) },
                    modifier = Modifier.fillMaxWidth(), enabled = !loading,
                    label = { Text("شماره موبایل") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.height(16.dp))

                // mobile, loading and resendInSeconds are passed as their values at click time,
                // and every change goes back through the lambdas. The button is enabled only for a
                // number that passes isValidMobile.
                Button(
                    onClick = { sendOtp(scope, loading, mobile, resendInSeconds, { loading = it }, { error = it }, context, { otpSent = it }, { code = it }, { resendInSeconds = it }) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = isValidMobile(mobile) && !loading,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) {
                    // While loading, the label is replaced by a spinner sized to fit the button's
                    // height.
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                    else Text("دریافت کد", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("کد موقت جلسه را از فروشنده بگیرید؛ موقعیت و سفرها نمایشی\u200cاند.", color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
                    // Clearing resendInSeconds along with otpSent and code lets a new request for
                    // another number pass sendOtp's countdown guard at once.
                    TextButton(enabled = !loading, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp), onClick = {
                        otpSent = false; code = ""; error = null; resendInSeconds = 0
                    }) {
                        Text("ویرایش شماره", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Same digit filter as the mobile field, capped at six characters so the submit
                // button's length check can match exactly.
                OutlinedTextField(
                    value = code,
                    onValueChange = { input -> code = input.mapNotNull { it.digitToIntOrNull()?.toString() }.joinToString("").take(6) },
                    modifier = Modifier.fillMaxWidth(), enabled = !loading,
                    label = { Text("کد ۶ رقمی") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.height(16.dp))
                // submitOtp gets fresh state holders built from the current mobile, code and role,
                // so its writes to them never reach this screen. Only message and stillLoading are
                // read back after it returns: an empty message clears the error, and loading takes
                // whatever stillLoading holds.
                Button(
                    onClick = {
                        loading = true; error = null
                        scope.launch {
                            val message = mutableStateOf("")
                            val stillLoading = mutableStateOf(true)
                            submitOtp(context, mutableStateOf(mobile), mutableStateOf(code), mutableStateOf(role), onLoggedIn, message, stillLoading)
                            error = message.value.ifEmpty { null }; loading = stillLoading.value
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = code.length == 6 && !loading,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) {
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                    else Text("تأیید و ورود", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                // The countdown text replaces the resend button until it reaches zero. The resend
                // button sends to the current mobile through the same guarded sendOtp.
                if (resendInSeconds > 0) {
                    Text(
                        "ارسال مجدد کد تا ${resendInSeconds} ثانیه دیگر",
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 12.5.sp,
                    )
                } else TextButton(enabled = !loading, onClick = {
                    sendOtp(scope, loading, mobile, resendInSeconds, { loading = it }, { error = it }, context, { otpSent = it }, { code = it }, { resendInSeconds = it })
                }) {
                    Text("ارسال مجدد کد", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }

            // The error is shown under whichever step is active.
            error?.let { Spacer(Modifier.height(16.dp)); Text(it, color = PelnenexColors.driverDanger, textAlign = TextAlign.Center) }
        }
    }
}

/**
 * Returns without doing anything if a request is already running, the number is invalid or the
 * countdown is still above zero. Otherwise it sets loading, clears the error and runs the request
 * in scope. On success it moves the form to the code step, clears the code, pre-fills the code if
 * the server sent one, and starts the countdown. A 429 response and other error statuses only set
 * an error, leaving the step and the countdown as they were.
 */
private fun sendOtp(
    scope: CoroutineScope,
    loading: Boolean,
    mobile: String,
    resendInSeconds: Int,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    setSent: (Boolean) -> Unit,
    setCode: (String) -> Unit,
    setResendSeconds: (Int) -> Unit,
) {
    if (loading || !isValidMobile(mobile) || resendInSeconds > 0) return
    setLoading(true)
    setError(null)
    scope.launch {
        try {
            // A failure thrown here skips the request and is reported through the catch below,
            // like any other exception.
            checkLoginConnectivity(context)
            val response = Repositories.session.requestOtp(RequestOtpBody(mobile))
            if (response.isSuccessful) {
                setSent(true); setCode("")
                // Pre-fill the code when the server echoes it back.
                response.body()?.debug_code?.let { setCode(it) }
                // The countdown uses the server's expires_in_seconds and falls back to 120 when
                // the body or the field is null.
                setResendSeconds(response.body()?.expires_in_seconds ?: 120)
            } else if (response.code() == 429) {
                setError("به\u200cتازگی چند کد برای این شماره ارسال شده. چند دقیقه صبر کنید.")
            } else {
                // The error body is read once here, and serverError turns it into the server's
                // message or null for loginErrorMessage.
                setError(loginErrorMessage(response.code(), serverError(response.errorBody()?.string())))
            }
        } catch (error: Exception) {
            // Rethrow cancellation instead of reporting it as a connection error.
            if (error is CancellationException) throw error
            // Every other exception, including those from checkLoginConnectivity, becomes a
            // message from loginConnectionMessage.
            setError(loginConnectionMessage(context, error))
        }
        // Runs after success, an error status or a caught exception. It is skipped only when
        // cancellation is rethrown.
        setLoading(false)
    }
}

/**
 * A selected pill is filled with paxPrimary with white text and a higher shadow, whatever the
 * role. An unselected pill is white with muted text.
 */
@Composable
fun RolePill(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(13.dp),
        color = if (selected) PelnenexColors.paxPrimary else Color.White,
        shadowElevation = if (selected) 3.dp else 1.dp,
    ) {
        Text(
            label,
            modifier = Modifier.padding(vertical = 12.dp),
            color = if (selected) Color.White else PelnenexColors.driverTextMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}

/** An Iranian mobile number as typed here: 11 digits starting with 09. */
internal fun isValidMobile(mobile: String): Boolean =
    mobile.length == 11 && mobile.startsWith("09") && mobile.all { it in '0'..'9' }

/** The `error` text of a JSON error body, or null when the body is absent, blank or not JSON. */
internal fun serverError(body: String?): String? =
    runCatching { JSONObject(body.orEmpty()).optString("error") }.getOrNull()?.takeIf { it.isNotBlank() }
