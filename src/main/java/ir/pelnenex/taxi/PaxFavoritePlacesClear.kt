/*
 * Clears a favorite slot by saving null for it in the passenger favorites store.
 */
package ir.pelnenex.taxi

import android.content.Context

internal suspend fun clearPlace(context: Context, slot: String) =
    PassengerFavoritesStore.save(context, slot, null)
