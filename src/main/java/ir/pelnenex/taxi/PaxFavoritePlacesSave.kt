/*
 * Stores a place under a favorite slot in the passenger favorites store.
 */
package ir.pelnenex.taxi

import android.content.Context

internal suspend fun savePlace(context: Context, slot: String, place: GeoPlace) =
    PassengerFavoritesStore.save(context, slot, place)
