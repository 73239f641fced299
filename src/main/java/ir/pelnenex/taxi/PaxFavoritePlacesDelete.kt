/*
 * Deletes a favorite place from the sheet by clearing its slot on the IO dispatcher. On success it
 * hides the notice, bumps the refresh counter and drops the selection. On failure it shows a retry
 * message on the sheet.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePlaceFromSheet(
    context: Context,
    slot: String,
    favoritesNotice: MutableState<String?>,
    favoritesRefresh: MutableIntState,
    selectedFavoriteSlot: MutableState<String?>,
    sheetError: MutableState<String?>,
    sheetBusy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { clearPlace(context, slot) }
        favoritesNotice.value = null
        favoritesRefresh.intValue++
        selectedFavoriteSlot.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing the delete
        // error.
        throw e
    } catch (_: Exception) {
        sheetError.value = "حذف مکان انجام نشد؛ دوباره تلاش کنید."
    } finally {
        // Busy is cleared after success, failure and cancellation alike.
        sheetBusy.value = false
    }
}
