package ir.pelnenex.taxi

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Pairs each submitted photo's label with its upload part, named by its form field. */
fun buildDocParts(submittedPhotos: List<Triple<String, Uri, String>>, context: Context): List<Pair<String, DocResult>> =
    submittedPhotos.map { (label, uri, field) -> label to uri.part(context, field) }

/** Photos above this size are refused before upload instead of failing on the server. */
private const val MAX_DOC_BYTES = 10 * 1024 * 1024

/**
 * Reads a picked or captured photo into a multipart file part named [name]; a missing, unreadable,
 * empty or oversized photo gives the reason instead.
 */
fun Uri?.part(context: Context, name: String): DocResult {
    val uri = this ?: return DocResult.Failed("عکسی انتخاب نشده است")
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull() ?: return DocResult.Failed("فایل عکس خوانده نشد")
    if (bytes.isEmpty()) return DocResult.Failed("فایل عکس خالی است")
    if (bytes.size > MAX_DOC_BYTES) return DocResult.Failed("حجم عکس بیش از ۱۰ مگابایت است")
    val type = (runCatching { context.contentResolver.getType(uri) }.getOrNull() ?: "image/jpeg").toMediaTypeOrNull()
    return DocResult.Ok(MultipartBody.Part.createFormData(name, "$name.jpg", bytes.toRequestBody(type)))
}
