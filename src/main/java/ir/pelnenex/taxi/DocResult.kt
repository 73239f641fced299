package ir.pelnenex.taxi

import okhttp3.MultipartBody

/** An optional document either attached as a multipart part or absent with a reason. */
sealed interface DocResult {
    data class Ok(val part: MultipartBody.Part) : DocResult
    /**
     * Carries why the document is absent instead of a null part.
     */
    data class Failed(val reason: String) : DocResult
}
