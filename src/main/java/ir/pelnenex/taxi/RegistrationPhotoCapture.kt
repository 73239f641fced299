/*
 * Provides registration-form Compose widgets: a camera flow for document photos and a
 * single-choice picker, plus fixed vehicle and color option lists. The photo flow checks the
 * camera permission, creates a temp JPEG in the cache directory, exposes it through a FileProvider
 * Uri, launches the TakePicture contract, then decodes and previews the result in a dialog. The
 * Uri reaches the caller only when the preview is accepted. Every other exit deletes the draft
 * file through the content resolver. The picker shows its options in a dialog and filters them
 * with a search query.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val useCameraPhotoText: @Composable RowScope.() -> Unit = {
    Text("استفاده از عکس")
}

val retakePhotoText: @Composable RowScope.() -> Unit = {
    Text("عکس مجدد")
}

val cancelText: @Composable RowScope.() -> Unit = {
    Text("انصراف")
}

val closeText: @Composable RowScope.() -> Unit = {
    Text("بستن")
}

/**
 * Unlike the others here it has no RowScope receiver, so it fits text field label or placeholder
 * slots.
 */
val optionalSearchLabel: @Composable () -> Unit = {
    Text("جست‌وجو (اختیاری)")
}

/**
 * Any failure is logged and yields null.
 */
private fun decodeRegistrationPhoto(
    context: Context,
    uri: Uri
): Bitmap? = runCatching {
    // The first pass reads only the size, without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, bounds)
    }
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid camera image" }
    val options = BitmapFactory.Options().apply { inSampleSize = 1 }
    // Halves the resolution until the longer side is at most 1200: 4000 px ends with sample size 4
    // (1000 px).
    while (
        max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1_200
    ) options.inSampleSize *= 2
    context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, options)
    }?.let { applyExifRotation(context, uri, it) }
}.getOrElse {
    Log.w("PelnenexCameraPreview", "Preview failed: ${it.javaClass.simpleName}")
    null
}

/**
 * Camera apps often save the sensor's orientation as an EXIF tag instead of turning the pixels, so
 * the preview is turned here to show the document upright. An unreadable tag leaves it as it is.
 */
private fun applyExifRotation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
    val orientation = runCatching {
        context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val degrees = when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> return bitmap
    }
    val matrix = Matrix().apply { postRotate(degrees) }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * False while the registration form is being sent, so no choice or photo changes underneath the
 * upload.
 */
val LocalRegistrationEnabled = compositionLocalOf { true }

/**
 * linkedMapOf keeps insertion order, so makers come out in the listed order when the keys are
 * iterated, and each maker maps to its model list.
 */
val RegistrationVehicles = linkedMapOf(
    "ایران‌خودرو" to listOf("پژو پارس", "پژو ۴۰۵", "پژو ۲۰۶", "پژو ۲۰۷", "سمند", "سورن", "دنا", "دنا پلاس", "رانا", "تارا", "آریسان"),
    "سایپا" to listOf("پراید ۱۱۱", "پراید ۱۳۱", "پراید ۱۳۲", "تیبا", "تیبا ۲", "ساینا", "کوییک", "شاهین"),
    "رنو" to listOf("تندر ۹۰", "ساندرو", "مگان", "سیمبل", "کولیوس"),
    "هیوندای" to listOf("اکسنت", "النترا", "سوناتا", "آزرا", "توسان"),
    "کیا" to listOf("ریو", "سراتو", "اپتیما", "اسپورتیج"),
    "تویوتا" to listOf("کرولا", "کمری", "یاریس", "راو۴"),
    "چری / ام‌وی‌ام" to listOf("ام‌وی‌ام ۳۱۵", "ام‌وی‌ام X22", "ام‌وی‌ام X33", "آریزو ۵", "آریزو ۶", "تیگو ۷"),
    "جک / کرمان موتور" to listOf("جک J4", "جک J5", "جک S3", "جک S5", "KMC J7"),
    "سایر" to listOf("سایر مدل‌ها")
)
/**
 * With exactly 12 entries this list does not pass the size > 12 test in RegistrationChoice, so no
 * search field is shown for colors.
 */
val RegistrationColors = listOf("سفید", "مشکی", "نقره‌ای", "خاکستری", "نوک‌مدادی", "آبی", "قرمز", "سبز", "بژ", "قهوه‌ای", "زرد", "سایر")
@Composable
fun RegistrationPhotoCapture(label: String, uri: Uri?, onAccepted: (Uri) -> Unit, enabled: Boolean = true) {
    val context = LocalContext.current
    // rememberSaveable keeps the draft Uri across activity recreation while the camera app is in
    // front, so the result callback can still find it; error uses plain remember and is lost on
    // recreation.
    var draft by rememberSaveable { mutableStateOf<Uri?>(null) }
    var showPreview by rememberSaveable { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Deletion errors are swallowed by runCatching, so the state is always reset even if the file
    // is already gone.
    fun discardDraft() { draft?.let { runCatching { context.contentResolver.delete(it, null, null) } }; draft=null; showPreview=false }
    fun capture(launchCamera: ManagedActivityResultLauncher<Uri, Boolean>) {
        error = null
        try {
            // Runs first so a retake deletes the previous unaccepted draft before a new file is
            // created.
            discardDraft()
            val dir = File(context.cacheDir, "registration-camera").apply { mkdirs() }
            val file = File.createTempFile("capture-", ".jpg", dir)
            // getUriForFile throws if the authority or directory is not configured for a provider;
            // the catch below turns that into the error message.
            val captureUri = FileProvider.getUriForFile(context, "${context.packageName}.registration.camera", file)
            // Set before launching because the result callback checks draft.
            draft = captureUri
            launchCamera.launch(captureUri)
        } catch (e: Exception) {
            discardDraft(); error = "دوربین باز نشد؛ دسترسی دوربین و برنامه دوربین گوشی را بررسی کنید."
        }
    }
    // TakePicture reports false when the user cancels or nothing was saved; in that case the empty
    // temp file is deleted.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved && draft != null) showPreview = true else discardDraft()
    }
    // After a grant the flow continues straight into capture, so the user does not have to tap
    // again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) capture(cameraLauncher) else error = "برای عکاسی مدارک، دسترسی دوربین لازم است."
    }
    // With the permission already granted, capture runs directly; otherwise the permission
    // callback above resumes it.
    fun openCamera() = if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) capture(cameraLauncher) else permissionLauncher.launch(Manifest.permission.CAMERA)
    OutlinedButton(onClick = ::openCamera, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) { Text(if (uri == null) "عکاسی با دوربین: $label" else "$label ✓ — عکس مجدد") }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (showPreview && draft != null) {
        val previewUri = draft!!
        // Keyed on previewUri, so a retaken photo starts again in the loading state instead of
        // reusing the last result.
        var decodeCompleted by remember(previewUri) { mutableStateOf(false) }
        // Decoded off the main thread; decodeCompleted tells loading apart from a failed decode.
        val preview by produceState<android.graphics.Bitmap?>(null, previewUri) { value = withContext(Dispatchers.IO) { decodeRegistrationPhoto(context, previewUri) }; decodeCompleted = true }
        // Dismissing the dialog counts as rejection and deletes the draft.
        Dialog(onDismissRequest = ::discardDraft) { Surface(shape = MaterialTheme.shapes.large) { Column(Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.titleMedium); Text("راهنمای عکاسی: تمام مدرک در عکس دیده شود و تصویر واضح باشد.")
            if (!decodeCompleted) CircularProgressIndicator(Modifier.padding(12.dp))
            if (decodeCompleted && preview == null) Text("خواندن عکس انجام نشد؛ گزینه عکس مجدد را بزنید.", color = MaterialTheme.colorScheme.error)
            preview?.let { Image(it.asImageBitmap(), label, Modifier.fillMaxWidth().heightIn(max = 400.dp)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Accept clears draft without deleting the file, which hands it to the caller; it
                // stays disabled until a bitmap has been decoded.
                Button(onClick = { onAccepted(previewUri); draft=null; showPreview=false }, enabled = preview != null, modifier = Modifier.weight(1f)) { useCameraPhotoText() }
                // Retake goes through openCamera, and capture discards the current draft before
                // creating the next one.
                OutlinedButton(onClick = ::openCamera, enabled = enabled, modifier = Modifier.weight(1f)) { retakePhotoText() }
            }
            TextButton({ discardDraft() }) { cancelText() }
        } } }
    }
}
@Composable
fun RegistrationChoice(label: String, value: String, options: List<String>, onSelected: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }; var query by remember { mutableStateOf("") }; val enabled = LocalRegistrationEnabled.current
    // The query is cleared on every opening, so an old filter never hides options.
    OutlinedButton({ query = ""; expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) { Text(if (value.isBlank()) "انتخاب $label" else "$label: $value") }
    // Filtering is a case-insensitive substring match on the trimmed query; a blank query matches
    // every option, because contains("") is true. Each item is keyed by its option text, and
    // choosing one reports it and closes the dialog.
    if (expanded) AlertDialog(
        onDismissRequest = { expanded = false },
        confirmButton = { TextButton({ expanded = false }) { closeText() } },
        title = { Text("انتخاب $label") },
        // The search field is only shown for long option lists.
        text = { Column { if (options.size > 12) OutlinedTextField(query, { query = it }, label = optionalSearchLabel, singleLine = true); LazyColumn(Modifier.heightIn(max = 350.dp)) { options.filter { it.contains(query.trim(), ignoreCase = true) }.forEach { option -> item(option) { TextButton({ onSelected(option); expanded = false }, Modifier.fillMaxWidth()) { Text(option) } } } } } })
}
