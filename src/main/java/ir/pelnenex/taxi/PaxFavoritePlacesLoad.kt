/*
 * Reads the stored place for each slot key into a map, ignoring each pair's second value; on
 * duplicate keys the last read wins.
 */
package ir.pelnenex.taxi

import android.content.Context

internal suspend fun loadPlaces(
    slots: List<Pair<String, String>>,
    context: Context,
): Map<String, GeoPlace?> =
    slots.associate { (key, _) -> key to PassengerFavoritesStore.read(context, key) }
