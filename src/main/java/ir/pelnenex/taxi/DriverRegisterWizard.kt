/*
 * Runs the four-step driver registration form inside one composable: every field lives in saveable
 * state here, and the step index picks which fields are drawn. The forward button asks stepProblem
 * about the current step alone and advances only when it returns null, so by the last step every
 * earlier check has passed. On the last step, submit() turns the six photos into multipart parts
 * off the main thread, lists any photo that failed, and otherwise posts everything through
 * registerDriverRequest. While it runs, the submitting flag reaches every field through
 * LocalRegistrationEnabled and all buttons wait.
 */
package ir.pelnenex.taxi

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The six documents in the order registerDriverRequest takes their parts, each with its label and
 * the multipart field name the server reads.
 */
private val RegistrationDocuments = listOf(
    "گواهینامه (رو)" to "license_front",
    "گواهینامه (پشت)" to "license_back",
    "کارت ماشین (رو)" to "car_card",
    "کارت ماشین (پشت)" to "car_card_back",
    "بیمه‌نامه" to "insurance_photo",
    "عکس چهره (سلفی)" to "selfie",
)

/**
 * Step titles; their count drives the "step n of 4" header and lastIndex marks the step whose
 * button submits, so their order must match the branches of the when (step) blocks below (0, 1, 2,
 * then else).
 */
private val RegistrationSteps = listOf("مشخصات فردی", "مشخصات خودرو", "عکس مدارک", "قوانین و ارسال")

/**
 * Registration form for a driver without a profile, and for resubmitting after a rejection. Four
 * steps, each checked before the next: identity (national ID checksum, Jalali birth date), vehicle
 * (maker, model, colour, plate), the six document photos taken with the camera, and the terms.
 * [onRegistered] runs once the server has taken the submission; the caller then reloads the status.
 */
@Composable
fun DriverRegisterWizard(token: String, onRegistered: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into RegistrationSteps, 0..3; saveable with the rest of the form, so the current step
    // survives recreation.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var fullName by rememberSaveable { mutableStateOf("") }
    var nationalId by rememberSaveable { mutableStateOf("") }
    var birthYear by rememberSaveable { mutableStateOf("") }
    var birthMonth by rememberSaveable { mutableStateOf("") }
    var birthDay by rememberSaveable { mutableStateOf("") }
    var licenseNumber by rememberSaveable { mutableStateOf("") }
    var maker by rememberSaveable { mutableStateOf("") }
    var model by rememberSaveable { mutableStateOf("") }
    var color by rememberSaveable { mutableStateOf("") }
    var plateLeft by rememberSaveable { mutableStateOf("") }
    var plateChar by rememberSaveable { mutableStateOf("") }
    var plateMid by rememberSaveable { mutableStateOf("") }
    var plateRegion by rememberSaveable { mutableStateOf("") }
    // One saveable holder per document, so accepted photos survive the camera app's round trip.
    val photos: List<MutableState<Uri?>> = RegistrationDocuments.map { rememberSaveable { mutableStateOf<Uri?>(null) } }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the form values: after recreation the busy flag and the last error
    // start over as false and null.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Re-derived from the raw text on every recomposition; the birth parts become null when
    // toIntOrNull fails, e.g. on an empty field, and the date check then receives null.
    val nid = plateDigits(nationalId, 10)
    val year = plateDigits(birthYear, 4).toIntOrNull()
    val month = plateDigits(birthMonth, 2).toIntOrNull()
    val day = plateDigits(birthDay, 2).toIntOrNull()
    // Joins the four plate parts with fixed separators; e.g. "12", "ب", "345", "67" give "12 ب 345
    // - ایران 67".
    val plate = "$plateLeft $plateChar $plateMid - ایران $plateRegion"

    /** The first problem of the current step, or null when it may move on. */
    fun stepProblem(): String? = when (step) {
        // Checks run in order and the first failure wins, so a blank name hides any national ID or
        // date problem until it is filled.
        0 -> when {
            fullName.isBlank() -> "نام و نام‌خانوادگی را وارد کنید."
            !validRegistrationNationalId(nid) -> "کد ملی معتبر نیست."
            !validRegistrationBirthDate(year, month, day) -> "تاریخ تولد (شمسی) معتبر نیست."
            licenseNumber.isBlank() -> "شماره گواهینامه را وارد کنید."
            else -> null
        }
        1 -> when {
            maker.isBlank() || model.isBlank() -> "سازنده و مدل خودرو را انتخاب کنید."
            color.isBlank() -> "رنگ خودرو را انتخاب کنید."
            // Exact lengths 2, 3 and 2 for the number parts; the letter only has to be non-blank.
            plateLeft.length != 2 || plateChar.isBlank() || plateMid.length != 3 || plateRegion.length != 2 ->
                "شماره پلاک کامل نیست."
            else -> null
        }
        // Finds the first of the six documents still without a photo and names it; null once all
        // six hold a Uri.
        2 -> RegistrationDocuments.indices.firstOrNull { photos[it].value == null }
            ?.let { "عکس «${RegistrationDocuments[it].first}» را بگیرید." }
        else -> if (!termsAccepted) "برای ارسال، قوانین را بپذیرید." else null
    }

    // Reached only from the last step after its check passes; the photos[i].value!! below relies
    // on step 2's check having passed before the form could move forward.
    fun submit() {
        // Set before the coroutine starts, so the buttons disable at once and a second tap cannot
        // start a second upload.
        submitting = true
        error = null
        scope.launch {
            try {
                // Preparing the six document parts runs on the IO dispatcher, keeping that work
                // off the main thread.
                val results = withContext(Dispatchers.IO) {
                    buildDocParts(
                        RegistrationDocuments.mapIndexed { i, (label, field) -> Triple(label, photos[i].value!!, field) },
                        context,
                    )
                }
                // Collects every failed document with its reason, one bullet per line; any failure
                // stops the submission before anything is posted, so the driver sees all bad
                // photos at once.
                val failed = results.mapNotNull { (label, r) -> (r as? DocResult.Failed)?.let { "• $label — ${it.reason}" } }
                if (failed.isNotEmpty()) {
                    error = "این عکس‌ها آماده نشدند:\n" + failed.joinToString("\n")
                } else {
                    // Locale.US keeps the digits ASCII whatever the device locale, zero-padded;
                    // e.g. 1370, 5, 9 gives "1370/05/09". Step 0's date check is what this
                    // formatting depends on.
                    val birthDate = "%04d/%02d/%02d".format(java.util.Locale.US, year, month, day)
                    val resp = withContext(Dispatchers.IO) {
                        registerDriverRequest(
                            token, fullName.trim(), nid, birthDate, licenseNumber.trim(), model, color, plate,
                            results.map { (it.second as DocResult.Ok).part },
                        )
                    }
                    if (resp.isSuccessful) {
                        onRegistered()
                    } else {
                        // The server's own "error" text is shown when it gives one.
                        val message = runCatching { JSONObject(resp.errorBody()?.string() ?: "").optString("error") }
                            .getOrNull()
                        // A missing body, JSON that does not parse (runCatching turns the
                        // exception into null) or a blank "error" field all fall back to the
                        // generic text with the HTTP code, e.g. 422.
                        error = message?.ifBlank { null } ?: "خطا در ثبت مدارک (کد ${resp.code()})"
                    }
                }
            } catch (e: Exception) {
                // Cancellation, e.g. when the wizard leaves composition, is rethrown rather than
                // shown as a connection error; the finally block still runs.
                if (e is CancellationException) throw e
                // Any other failure, such as a network error, is mapped to a readable message by
                // loginConnectionMessage.
                error = loginConnectionMessage(context, e)
            } finally {
                // Reset on every path (success, server error, photo failure, exception) so the
                // form never stays locked.
                submitting = false
            }
        }
    }

    // The whole form scrolls, and imePadding keeps the lower fields reachable while the keyboard
    // is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PelnenexColors.driverBg)
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            "ثبت‌نام راننده",
            modifier = Modifier.padding(top = 18.dp),
            color = PelnenexColors.driverText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        // step + 1 gives the human count; step must stay within RegistrationSteps' indices or this
        // lookup throws.
        Text(
            "مرحله ${step + 1} از ${RegistrationSteps.size}: ${RegistrationSteps[step]}",
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            color = PelnenexColors.driverTextMuted,
            fontSize = 13.sp,
        )
        // Nothing in the form changes while the upload runs.
        CompositionLocalProvider(LocalRegistrationEnabled provides !submitting) {
            // Only the current step's fields are composed; values of hidden steps stay in the
            // saveable state above.
            when (step) {
                0 -> {
                    WizardField("نام و نام‌خانوادگی", fullName) { fullName = it }
                    // Each keystroke is passed through plateDigits with a limit of 10 before being
                    // stored, so the saved text is already filtered; nid applies the same call
                    // again.
                    WizardField("کد ملی", nationalId, KeyboardType.Number) { nationalId = plateDigits(it, 10) }
                    Text("تاریخ تولد (شمسی)", color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Weights give the year field 1.4 shares against 1 each for month and day.
                        Column(Modifier.weight(1.4f)) { WizardField("سال", birthYear, KeyboardType.Number) { birthYear = plateDigits(it, 4) } }
                        Column(Modifier.weight(1f)) { WizardField("ماه", birthMonth, KeyboardType.Number) { birthMonth = plateDigits(it, 2) } }
                        Column(Modifier.weight(1f)) { WizardField("روز", birthDay, KeyboardType.Number) { birthDay = plateDigits(it, 2) } }
                    }
                    WizardField("شماره گواهینامه", licenseNumber) { licenseNumber = it }
                }
                1 -> {
                    RegistrationChoice("سازنده", maker, RegistrationVehicles.keys.toList()) {
                        // Another maker's model list no longer holds the old model.
                        if (it != maker) model = ""
                        // Assigned after the comparison above, so that check still sees the
                        // previous maker.
                        maker = it
                    }
                    // The model picker appears only once a maker is chosen; a maker missing from
                    // RegistrationVehicles yields an empty list.
                    if (maker.isNotBlank()) {
                        RegistrationChoice("مدل", model, RegistrationVehicles[maker].orEmpty()) { model = it }
                    }
                    RegistrationChoice("رنگ", color, RegistrationColors) { color = it }
                    Text("شماره پلاک", color = PelnenexColors.driverTextMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
                    // Each plate part is stored separately here and assembled into plate above.
                    IranPlateInput(plateLeft, plateChar, plateMid, plateRegion,
                        { plateLeft = it }, { plateChar = it }, { plateMid = it }, { plateRegion = it })
                }
                2 -> {
                    Text(
                        "از هر مدرک با دوربین عکس بگیرید؛ تمام مدرک در عکس دیده شود.",
                        color = PelnenexColors.driverTextMuted,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                    // The index ties each capture control to its own saveable holder in photos, in
                    // RegistrationDocuments order; enabled is also passed explicitly.
                    RegistrationDocuments.forEachIndexed { i, (label, _) ->
                        RegistrationPhotoCapture(label, photos[i].value, { photos[i].value = it }, enabled = !submitting)
                    }
                }
                else -> {
                    // The terms are listed as bullets above the acceptance row.
                    RegistrationTerms.forEach {
                        Text("• $it", color = PelnenexColors.driverText, fontSize = 13.5.sp, modifier = Modifier.padding(bottom = 6.dp))
                    }
                    // The whole row toggles, so the text is as good a target as the box.
                    Row(
                        Modifier.toggleable(termsAccepted, enabled = !submitting, role = Role.Checkbox) { termsAccepted = it },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onCheckedChange is null so only the row's toggleable handles taps;
                        // giving both a handler would toggle twice on a tap on the box.
                        Checkbox(termsAccepted, null, enabled = !submitting)
                        Text("قوانین را خواندم و می‌پذیرم", color = PelnenexColors.driverText, fontSize = 14.sp)
                    }
                }
            }
        }
        // The error sits below whichever step is showing; moving forward or back clears it.
        error?.let {
            Text(
                it,
                color = PelnenexColors.driverDanger,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (step > 0) {
                // Going back skips validation and keeps whatever was typed in the current step.
                OutlinedButton(
                    onClick = { error = null; step -= 1 },
                    enabled = !submitting,
                    modifier = Modifier.weight(1f).height(52.dp),
                ) { Text("مرحله قبل") }
            }
            // True on the terms step, where the primary button submits instead of advancing.
            val last = step == RegistrationSteps.lastIndex
            Button(
                onClick = {
                    val problem = stepProblem()
                    when {
                        // A problem keeps the form on the current step with its message; on the
                        // last step a clean check submits, otherwise the form advances.
                        problem != null -> error = problem
                        last -> submit()
                        else -> { error = null; step += 1 }
                    }
                },
                enabled = !submitting,
                modifier = Modifier.weight(1f).height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
            ) {
                // The spinner replaces the label while submitting.
                if (submitting) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text(if (last) "ارسال مدارک" else "مرحله بعد", fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Single-line text field whose enabled state comes from LocalRegistrationEnabled, so the provider
 * in DriverRegisterWizard disables every field at once without passing a flag to each.
 */
@Composable
private fun WizardField(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        enabled = LocalRegistrationEnabled.current,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
