/*
 * Lets the user pick, describe and review a cargo load. CargoSelection shows two kind tiles and a
 * summary row, and tapping the row opens CargoDetailsDialog. The dialog edits local copies of
 * every field and passes a new CargoSpecs back through onSave only when validationError() returns
 * null; CargoSelection then forwards it through onChange. The caller owns the CargoSpecs, so these
 * composables only emit copies and show whatever is passed back. A picked photo is kept as Base64
 * text in the dialog, while CargoSummary fetches the stored photo by photo_path and token through
 * loadBitmap on the IO dispatcher.
 */
package ir.pelnenex.taxi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CargoSelection(specs: CargoSpecs, onChange: (CargoSpecs) -> Unit, enabled: Boolean) {
    // Holds only whether the dialog is open; closing or saving sets it back to false.
    var showDetails by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each pair maps the string stored in specs.kind to its tile label. The highlight
            // comes from equality, so a kind outside these two leaves neither tile highlighted.
            listOf("light" to "وانت سبک", "heavy" to "نیسان").forEach { (kind, label) ->
                val selected = specs.kind == kind
                // Tapping emits a copy with only kind changed and keeps no local selection, so the
                // highlight moves only when the caller passes the new specs back.
                Surface(
                    onClick = { onChange(specs.copy(kind = kind)) },
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    shape = RoundedCornerShape(16.dp),
                    color = if (selected) PelnenexColors.paxPrimaryTint else Color.White,
                    border = BorderStroke(1.dp, if (selected) PelnenexColors.paxPrimary else PelnenexColors.paxBorder)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.LocalShipping, null, tint = if (kind == "heavy") Color(0xFF2476BB) else Color(0xFF65748C), modifier = Modifier.size(24.dp))
                        Text(label, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }
        }
        // This row is disabled along with the tiles when enabled is false, so the dialog cannot be
        // opened then.
        Surface(
            onClick = { showDetails = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, PelnenexColors.paxBorder)
        ) {
            Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.AddPhotoAlternate, null, tint = PelnenexColors.paxPrimary)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A blank description shows a prompt instead, and maxLines = 1 keeps the row
                    // at one line.
                    Text(specs.description.ifBlank { "شرح و عکس بار را وارد کنید" }, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
                    Text("${specs.weight_kg} کیلوگرم • ${if (specs.assistance) "با کمک راننده" else "بدون کمک راننده"}", color = PelnenexColors.paxTextMuted, fontSize = 11.sp)
                }
                Text("ویرایش", color = PelnenexColors.paxPrimary, fontSize = 12.sp)
            }
        }
    }
    // onSave forwards the new specs and then closes the dialog. Dismissing discards the edits
    // because the dialog's remembered state is dropped when it leaves composition.
    if (showDetails) CargoDetailsDialog(specs, onDismiss = { showDetails = false }, onSave = { onChange(it); showDetails = false })
}

/**
 * Edits every cargo field as local text or flags and builds a CargoSpecs only when the save button
 * is pressed. Numbers stay strings while typing so empty or partial input is allowed.
 */
@Composable
private fun CargoDetailsDialog(specs: CargoSpecs, onDismiss: () -> Unit, onSave: (CargoSpecs) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These remember calls have no key, so fields are seeded once per opening; a change to specs
    // while the dialog is open does not overwrite the edits.
    var description by remember { mutableStateOf(specs.description) }
    var weight by remember { mutableStateOf(specs.weight_kg.toString()) }
    var length by remember { mutableStateOf(specs.length_cm.toString()) }
    var width by remember { mutableStateOf(specs.width_cm.toString()) }
    var height by remember { mutableStateOf(specs.height_cm.toString()) }
    var recipient by remember { mutableStateOf(specs.recipient_mobile) }
    var declared by remember { mutableStateOf(specs.declared_value.toString()) }
    var assistance by remember { mutableStateOf(specs.assistance) }
    // Null means the load has no photo; otherwise it holds the whole image file as Base64 text.
    var photo by remember { mutableStateOf(specs.photo_base64) }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, both the photo tile and the save button are disabled, so a save cannot happen in
    // the middle of a read.
    var preparingPhoto by remember { mutableStateOf(false) }
    // GetContent delivers null when the user backs out of the picker, and then nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // Read the picked image off the main thread and keep it as Base64 text
            preparingPhoto = true
            error = null
            try {
                // The whole file is read into memory without resizing. If openInputStream returns
                // null, the elvis keeps the previous photo.
                photo = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)?.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
                } ?: photo
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "خواندن عکس ممکن نشد"
            } finally {
                // Runs after success, failure and cancellation, so the controls are always
                // re-enabled.
                preparingPhoto = false
            }
        }
    }
    // Both flags let the dialog cover the full screen; the system bar and keyboard insets are
    // added by the paddings on the inner Column instead.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = PelnenexColors.paxBg) {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("مشخصات بار", fontWeight = FontWeight.Bold, fontSize = 21.sp, modifier = Modifier.weight(1f))
                    IconButton(onDismiss) { Icon(Icons.Filled.Close, null) }
                }
                // weight(1f) gives the scrolling middle the remaining height, which keeps the
                // footer text and the save button fixed at the bottom.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Surface(onClick = { launcher.launch("image/*") }, modifier = Modifier.fillMaxWidth().height(150.dp), enabled = !preparingPhoto, shape = RoundedCornerShape(18.dp), color = PelnenexColors.paxPrimaryTint) {
                        Box(contentAlignment = Alignment.Center) {
                            // Keyed on photo, so decoding reruns only when the photo changes. Bad
                            // Base64 or bytes that BitmapFactory cannot decode give null, and the
                            // placeholder is shown.
                            val bitmap = remember(photo) {
                                photo?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.mapCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
                            }
                            if (bitmap != null) Image(bitmap.asImageBitmap(), "عکس بار", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Filled.AddPhotoAlternate, null, tint = PelnenexColors.paxPrimary, modifier = Modifier.size(44.dp))
                                Text(if (preparingPhoto) "آماده‌سازی عکس…" else "افزودن عکس واقعی بار")
                            }
                        }
                    }
                    // Removing the photo only clears the local copy; it reaches the caller on
                    // save.
                    if (photo != null) TextButton(onClick = { photo = null }) { Text("حذف عکس") }
                    // Input is capped at 300 characters here, and surrounding spaces are trimmed
                    // at save.
                    OutlinedTextField(description, { description = it.take(300) }, label = { Text("شرح کامل بار") }, modifier = Modifier.fillMaxWidth(), maxLines = 3)
                    CargoNumberField("وزن تقریبی (کیلوگرم)", weight, { weight = it })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CargoNumberField("طول (cm)", length, { length = it }, Modifier.weight(1f))
                        CargoNumberField("عرض (cm)", width, { width = it }, Modifier.weight(1f))
                        CargoNumberField("ارتفاع (cm)", height, { height = it }, Modifier.weight(1f))
                    }
                    // This cap runs after CargoNumberField's own digit filter and 13-character
                    // cap, so the stored number has at most 11 digits.
                    CargoNumberField("شماره گیرنده", recipient, { recipient = it.take(11) })
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("کمک راننده برای بارگیری", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Switch(assistance, { assistance = it })
                    }
                    Text("هزینه کمک در کرایه محاسبه می‌شود. وزن و ابعاد هر قطعه باید با ظرفیت خودرو متناسب باشد.", fontSize = 12.sp, color = PelnenexColors.paxTextMuted)
                    // Thirteen digits always fit in a Long, so toLongOrNull at save fails only on
                    // an empty field.
                    CargoNumberField("ارزش تقریبی بار (تومان)", declared, { declared = it.take(13) })
                    Text("ثبت ارزش بار به معنی بیمه بودن محموله نیست.", fontSize = 12.sp, color = PelnenexColors.paxTextMuted)
                    error?.let { Text(it, color = PelnenexColors.paxDanger, fontSize = 12.sp) }
                }
                Text("کرایه شامل مسیر و کمک انتخاب‌شده است؛ هزینه انتظار در این نسخه محاسبه نمی‌شود.", fontSize = 11.sp, color = PelnenexColors.paxTextMuted, modifier = Modifier.padding(horizontal = 20.dp))
                // Copying from specs carries over every field the dialog does not edit. Empty
                // number fields become 0 and an empty declared value becomes -1; for example ""
                // gives -1 and "250000" gives 250000. A non-null validation message is shown in
                // the form and the dialog stays open.
                Button(onClick = {
                    val value = specs.copy(
                        description = description.trim(),
                        weight_kg = weight.toIntOrNull() ?: 0,
                        length_cm = length.toIntOrNull() ?: 0,
                        width_cm = width.toIntOrNull() ?: 0,
                        height_cm = height.toIntOrNull() ?: 0,
                        recipient_mobile = recipient,
                        declared_value = declared.toLongOrNull() ?: -1,
                        assistance = assistance,
                        photo_base64 = photo
                    )
                    error = value.validationError()
                    if (error == null) onSave(value)
                }, modifier = Modifier.fillMaxWidth().padding(20.dp).height(52.dp), enabled = !preparingPhoto, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = PelnenexColors.paxPrimary)) { Text("ثبت") }
            }
        }
    }
}

/**
 * Rewrites the whole text on each change, so typed or pasted text keeps only its digits, cut to
 * 13; for example "12a3" becomes "123".
 */
@Composable
private fun CargoNumberField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    // Keep only ASCII digits after normalizing localized numerals
    OutlinedTextField(value, { onChange(normalizeCargoDigits(it).filter { c -> c in '0'..'9' }.take(13)) }, label = { Text(label, fontSize = 12.sp) }, modifier = modifier, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
}

/**
 * Read-only card for a saved load. driver switches the accent colors, and the photo is fetched
 * only when the token is not blank.
 */
@Composable
fun CargoSummary(cargo: CargoSpecs, driver: Boolean = false, token: String = "", showReceiver: Boolean = false) {
    val context = LocalContext.current
    // Keyed like the effect below, so a new path or token resets the image to null, and the
    // restarted effect cancels any earlier load.
    var bitmap by remember(cargo.photo_path, token) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(cargo.photo_path, token) {
        val path = cargo.photo_path
        if (path != null && token.isNotBlank()) {
            try {
                bitmap = withContext(Dispatchers.IO) { loadBitmap(path, token) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed load leaves bitmap null, and the truck icon is shown instead.
                bitmap = null
            }
        }
    }
    val primary = if (driver) PelnenexColors.driverPrimary else PelnenexColors.paxPrimary
    val tint = if (driver) Color(0xFFF6F3EB) else PelnenexColors.paxPrimaryTint
    Surface(Modifier.fillMaxWidth().padding(vertical = 8.dp), shape = RoundedCornerShape(14.dp), color = tint) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The let block returns Unit, which is not null, so the Icon after ?: is used only
            // when bitmap is null.
            bitmap?.let { Image(it.asImageBitmap(), "عکس بار", Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop) }
                ?: Icon(Icons.Filled.LocalShipping, null, tint = primary, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(cargo.description, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2)
                Text("${cargo.kindLabel} • ${cargo.weight_kg} کیلوگرم", fontSize = 12.sp)
                Text("${cargo.length_cm} × ${cargo.width_cm} × ${cargo.height_cm} سانتی‌متر", fontSize = 11.sp)
                Text(if (cargo.assistance) "با کمک راننده" else "بدون کمک راننده", color = primary, fontSize = 11.sp)
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call; the number passes through normalizeCargoDigits first.
                if (showReceiver) TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${normalizeCargoDigits(cargo.recipient_mobile)}"))) }) { Text("تماس با گیرنده", color = primary, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Fetches a cargo photo by its server path with the session token; null when the server does not
 * return an image. Blocking, so callers run it on Dispatchers.IO.
 */
private fun loadBitmap(path: String, token: String): Bitmap? {
    // A path starting with "http" is used as a full URL. Any other path is joined to the base URL
    // with exactly one slash; for example base "b/" and path "/p.jpg" give "b/p.jpg".
    val url = if (path.startsWith("http")) path else ApiClient.baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    val request = okhttp3.Request.Builder().url(url).header("Authorization", authorization(token)).build()
    // A new client is built for every call. use closes the response on every path, including the
    // early return.
    okhttp3.OkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        // A missing body gives null, and decodeStream also returns null when the bytes are not an
        // image.
        return response.body?.byteStream()?.use(BitmapFactory::decodeStream)
    }
}
