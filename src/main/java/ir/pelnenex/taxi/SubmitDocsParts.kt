package ir.pelnenex.taxi

import android.content.Context
import android.net.Uri

/** Pairs each submitted photo's field name with its prepared upload part. */
fun buildDocParts(submittedPhotos: List<Triple<String, Uri, String>>, context: Context): List<Pair<String, DocResult>> =
    submittedPhotos.map { (field, uri, name) -> field to part(uri, context, name) }
