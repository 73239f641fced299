/*
 * Keeps one optional place per slot for the signed-in account, encrypted at rest. Each read or
 * save reopens the encrypted preferences, derives a hashed key from the stored mobile and the
 * slot, and keeps the place as a JSON object.
 */
package ir.pelnenex.taxi

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Encrypted, account-scoped passenger places, stored with AndroidX `EncryptedSharedPreferences`.
 * The storage key is a SHA-256 hash of the signed-in mobile plus a slot name.
 */
object PassengerFavoritesStore {
    private fun preferences(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            "pelnenex_passenger_places",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )

    /**
     * Throws IllegalStateException when no mobile is stored, so both read and save need a
     * signed-in session.
     */
    private fun key(context: Context, slot: String): String {
        val mobile = SessionStore.loadMobile(context) ?: error("Signed-in mobile required")
        val digest = MessageDigest.getInstance("SHA-256").digest("pelnenex-demo:$mobile:$slot".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, so the key is always 64
        // characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun read(context: Context, slot: String): GeoPlace? {
        // A missing entry gives null. A stored value lacking any of the four fields makes
        // getDouble or getString throw JSONException.
        val raw = preferences(context).getString(key(context, slot), null) ?: return null
        val json = JSONObject(raw)
        // NaN, infinite or out-of-range coordinates give null instead of a place. For example, lat
        // 91.0 fails the -90..90 check.
        return GeoPlace(
            lat = json.getDouble("lat"),
            lng = json.getDouble("lng"),
            address = json.getString("address"),
            name = json.getString("name"),
        ).takeIf { it.lat.isFinite() && it.lng.isFinite() && it.lat in -90.0..90.0 && it.lng in -180.0..180.0 }
    }

    fun save(context: Context, slot: String, place: GeoPlace?) {
        val edit = preferences(context).edit()
        val storageKey = key(context, slot)
        // A null place deletes the slot rather than storing an empty value.
        if (place == null) edit.remove(storageKey) else edit.putString(storageKey, JSONObject()
            .put("lat", place.lat).put("lng", place.lng)
            .put("address", place.address).put("name", place.name).toString())
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(edit.commit()) { "Save failed" }
    }
}
