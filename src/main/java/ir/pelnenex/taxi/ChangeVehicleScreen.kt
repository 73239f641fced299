/*
 * Collects a new car's model, colour, four-part plate and three document photos, and submits them
 * only after a confirmation dialog. The field values live in Compose state inside
 * ChangeVehicleScreen, and canSubmit gates the submit button. The dialog then launches a coroutine
 * that first turns the three picked images into upload parts through carDocumentResults. It then
 * passes those parts and the raw state holders to changeVehicleRequest. If any document fails,
 * nothing is uploaded and each failure is listed in the error text. plateString joins the four
 * plate states into one string, toTextPart wraps a string as a text/plain body, and
 * VehiclePhotoPicker supplies each image Uri.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// فرم «تغییر خودرو»: مشخصات خودروی جدید، پلاک و سه عکس مدارک را می‌گیرد و پس از تایید کاربر ارسال می‌کند.

@Composable
fun ChangeVehicleScreen(
    token: String, driverInfo: DriverStatusResponse, onDone: () -> Unit, onBack: () -> Unit
) {
    // The context is taken here because a CompositionLocal can only be read during composition,
    // and the coroutine later uses it on the IO dispatcher.
    val context = LocalContext.current
    // This scope is tied to the screen's composition, so a submission still running is cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The state holders themselves are kept too, because changeVehicleRequest reads them.
    val carModelState = remember { mutableStateOf("") }; var carModel by carModelState
    val carColorState = remember { mutableStateOf("") }; var carColor by carColorState
    val plateLeftState = remember { mutableStateOf("") }; var plateLeft by plateLeftState
    val plateCharState = remember { mutableStateOf("") }; var plateChar by plateCharState
    val plateMidState = remember { mutableStateOf("") }; var plateMid by plateMidState
    val plateRegionState = remember { mutableStateOf("") }; var plateRegion by plateRegionState
    // Only the three photo Uris use rememberSaveable, so they survive activity recreation such as
    // rotation, while the remember-based text and plate fields above reset to empty.
    val carCardState = rememberSaveable { mutableStateOf<Uri?>(null) }; var carCard by carCardState
    val carCardBackState = rememberSaveable { mutableStateOf<Uri?>(null) }; var carCardBack by carCardBackState
    val insuranceState = rememberSaveable { mutableStateOf<Uri?>(null) }; var insurance by insuranceState
    // Null means no message. Any other value is shown in red under the photo pickers and is
    // cleared when a new submission starts.
    var error by remember { mutableStateOf<String?>(null) }
    var showConfirm by remember { mutableStateOf(false) }
    // This is true from confirmation until the coroutine finishes, and it disables the submit
    // button so a second request cannot start meanwhile.
    var loading by remember { mutableStateOf(false) }

    // The plate parts need lengths of exactly 2, at least one non-blank character, exactly 3 and
    // exactly 2. For example "12", a letter, "345" and "67" passes, while "12", a letter, "34" and
    // "67" fails on the middle part. Only lengths are checked here, not which characters are used.
    val plateOk = plateLeft.length == 2 && plateChar.isNotBlank() && plateMid.length == 3 && plateRegion.length == 2
    // Every condition must hold, so a whitespace-only model or a single missing photo keeps the
    // button disabled.
    val canSubmit = carModel.isNotBlank() && carColor.isNotBlank() && plateOk &&
        carCard != null && carCardBack != null && insurance != null

    // imePadding keeps the lower fields above the soft keyboard, and verticalScroll lets the form
    // scroll when the photo cards make it taller than the screen.
    Column(
        modifier = Modifier.fillMaxSize()
            .background(PelnenexColors.driverBg)
            .statusBarsPadding().imePadding()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = PelnenexColors.driverText)
            }
            Text("تغییر خودرو", color = PelnenexColors.driverText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        // بنر هشدار
        Surface(shape = RoundedCornerShape(14.dp), color = PelnenexColors.driverWarning.copy(alpha = 0.1f)) {
            Text(
                "خودروی جدید پس از بررسی مدارک تایید می‌شود.",
                Modifier.padding(14.dp), color = PelnenexColors.driverWarning, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(18.dp))

        OutlinedTextField(carModel, { carModel = it }, Modifier.fillMaxWidth(),
            label = { Text("مدل خودرو") }, singleLine = true)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(carColor, { carColor = it }, Modifier.fillMaxWidth(),
            label = { Text("رنگ خودرو") }, singleLine = true)
        Spacer(Modifier.height(16.dp))

        Text("شماره پلاک", color = PelnenexColors.driverTextMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp))
        // Each plate part gets its value and its own setter, so every edit recomputes plateOk on
        // the next recomposition.
        IranPlateInput(plateLeft, plateChar, plateMid, plateRegion, { plateLeft = it }, { plateChar = it }, { plateMid = it }, { plateRegion = it })

        Spacer(Modifier.height(18.dp))
        Text("مدارک خودروی جدید (هر سه اجباری)", color = PelnenexColors.driverTextMuted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // Each picker writes its Uri into its own saveable state, and carDocumentResults later
        // receives those state holders.
        VehiclePhotoPicker("کارت ماشین (رو)", carCard) { carCard = it }
        VehiclePhotoPicker("کارت ماشین (پشت)", carCardBack) { carCardBack = it }
        VehiclePhotoPicker("بیمه‌نامه", insurance) { insurance = it }

        // The spacer is added only together with an error, so the gap appears only when a message
        // is shown.
        error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = PelnenexColors.driverDanger, fontSize = 13.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
        Spacer(Modifier.height(16.dp))

        // Tapping only opens the confirmation dialog, and nothing is sent until that dialog's
        // confirm button is pressed.
        Button(
            onClick = { showConfirm = true }, modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = canSubmit && !loading, shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.driverPrimary),
        ) {
            // While loading, the spinner replaces the label and the button stays disabled.
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
            else Text("ثبت تغییر خودرو", fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showConfirm) {
        // Tapping outside the dialog or pressing cancel just hides it and leaves all entered data
        // in place.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("تغییر خودرو") },
            text = { Text("مدارک خودروی جدید برای بررسی ارسال شود؟") },
            confirmButton = { TextButton(onClick = {
                showConfirm = false
                // پس از تایید: ابتدا همه عکس‌ها آماده می‌شوند؛ اگر عکسی آماده نشود دلیلش
                // نمایش داده می‌شود و چیزی ارسال نمی‌شود.
                loading = true; error = null
                scope.launch {
                    // This try covers document preparation, the request and reading its response,
                    // so an exception from any of them becomes a connection message instead of
                    // escaping the coroutine.
                    try {
                        val results = withContext(Dispatchers.IO) {
                            // Reading the picked images goes through context on the IO dispatcher,
                            // keeping it off the main thread.
                            carDocumentResults(context, carCardState, carCardBackState, insuranceState)
                        }
                        // Each Failed result becomes one bullet line with its label and reason. Ok
                        // results map to null and are dropped, so the list is empty when all three
                        // documents succeeded.
                        val failed = results.mapNotNull { (label, r) ->
                            (r as? DocResult.Failed)?.let { "• $label — ${it.reason}" }
                        }
                        if (failed.isNotEmpty()) {
                            // For example, if two documents fail, the message is the heading
                            // followed by two bullet lines separated by newlines.
                            error = "این عکس‌ها ارسال نشدند:\n" + failed.joinToString("\n")
                            // loading is reset before returning because the return skips the reset
                            // that follows the try.
                            loading = false; return@launch
                        }
                        // The cast cannot fail because the early return above leaves only Ok
                        // results. fields[0], fields[1] and fields[2] are passed as front card,
                        // back card and insurance, so results must list the three documents in the
                        // order they were given to carDocumentResults.
                        val fields = results.map { (it.second as DocResult.Ok).part }
                        // The request also runs on the IO dispatcher. The model, colour and plate
                        // are passed as their state holders rather than as plain strings.
                        val resp = withContext(Dispatchers.IO) {
                            changeVehicleRequest(token, fields[0], fields[1], fields[2], carModelState,
                                carColorState, plateLeftState, plateCharState, plateMidState, plateRegionState)
                        }
                        // On success onDone is called, and the reset after the try still clears
                        // loading.
                        if (resp.isSuccessful) onDone()
                        else error = try {
                            // A null error body becomes an empty string, which JSONObject rejects,
                            // so the catch gives the generic message.
                            val errorText = resp.errorBody()?.string() ?: ""
                            // A body like {"error":"..."} shows its text. A missing or blank error
                            // key falls back to the generic message with the response code, for
                            // example 422.
                            JSONObject(errorText).optString("error").ifBlank { "خطا در ثبت تغییر (کد ${resp.code()})" }
                        } catch (_: Exception) { "خطا در ثبت تغییر (کد ${resp.code()})" }
                    } catch (e: Exception) { error = "خطای اتصال: ${e.message ?: "ارتباط با سرور برقرار نشد"}" }
                    // This runs after success, a server error or a caught exception, but not after
                    // the early return above, which resets loading itself.
                    loading = false
                }
            }) { Text("ارسال") } },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("انصراف") } },
        )
    }
}

// پلاک به‌صورت یک رشته: «دو رقم، حرف، سه رقم - ایران کد استان»
internal fun plateString(
    plateLeft: MutableState<String>, plateChar: MutableState<String>,
    plateMid: MutableState<String>, plateRegion: MutableState<String>,
) = "${plateLeft.value} ${plateChar.value} ${plateMid.value} - ایران ${plateRegion.value}"

// Model, colour and plate go to the change request as text/plain parts.
internal fun String.toTextPart() = toRequestBody("text/plain".toMediaType())

// انتخاب یک عکس از گالری؛ پس از انتخاب، رنگ، شمایل و متن کارت تغییر می‌کند.
@Composable
private fun VehiclePhotoPicker(label: String, uri: Uri?, onPicked: (Uri) -> Unit) {
    // The picker returns null when the user backs out without choosing, and the let drops it, so
    // cancelling keeps any photo already chosen.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { it?.let(onPicked) }
    // The whole card is the tap target. ImageOnly limits the system picker to images, and picking
    // again replaces the stored Uri.
    Surface(
        onClick = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).height(76.dp),
        shape = RoundedCornerShape(16.dp),
        color = if (uri != null) PelnenexColors.driverPrimaryTint else PelnenexColors.driverCard,
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (uri != null) Icons.Filled.CheckCircle else Icons.Filled.PhotoCamera, null,
                Modifier.size(24.dp), tint = if (uri != null) PelnenexColors.driverPrimary else PelnenexColors.driverTextMuted,
            )
            Spacer(Modifier.width(12.dp))
            // Once a photo is picked, the label gains a check mark and a hint that tapping the
            // card replaces it.
            Text(if (uri != null) "$label ✓ (برای تغییر لمس کن)" else label,
                color = if (uri != null) PelnenexColors.driverPrimary else PelnenexColors.driverText, fontSize = 13.5.sp)
        }
    }
}
