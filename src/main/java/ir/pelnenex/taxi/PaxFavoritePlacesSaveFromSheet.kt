/*
 * Saves a chosen place into a favorite slot on the IO dispatcher. On success it clears the notice,
 * bumps the refresh counter and ends editing. On failure it shows a notice instead.
 */
package ir.pelnenex.taxi

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePlaceFromSheet(
    context: Context,
    slot: String,
    place: GeoPlace,
    favoritesNotice: MutableState<String?>,
    favoritesRefresh: MutableIntState,
    editingFavoriteSlot: MutableState<String?>,
) {
    try {
        withContext(Dispatchers.IO) { savePlace(context, slot, place) }
        favoritesNotice.value = null
        favoritesRefresh.intValue++
        editingFavoriteSlot.value = null
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failed save.
        throw e
    } catch (_: Exception) {
        favoritesNotice.value = "ذخیره مکان انجام نشد."
        // Editing ends on failure too, so the slot leaves edit mode either way.
        editingFavoriteSlot.value = null
    }
}
