/*
 * Keeps one corrected driver position in private shared preferences, tied to the login by a hash
 * of its token. load returns the point only for the same login and valid coordinates, and it
 * clears everything when the login has changed. save writes or clears synchronously with commit
 * and throws if the write fails.
 */
package ir.pelnenex.taxi

import android.content.Context
import java.security.MessageDigest

internal object DriverLocationStore {
    private const val PREFS = "pelnenex_driver_location"

    // Stores only a SHA-256 hash of the token to tie saved data to a login
    internal fun sessionId(token: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The Token prefix and surrounding spaces are stripped first, so the raw and prefixed
        // forms of one token hash to the same id.
        return digest.digest(token.removePrefix("Token ").trim().toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    @Synchronized
    fun load(context: Context, token: String): MapPoint? {
        if (token.isBlank()) return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val session = prefs.getString("session", null) ?: return null
        if (session != sessionId(token)) {
            prefs.edit().clear().commit()
            return null
        }
        // A missing or unparsable coordinate yields null but leaves the stored data in place.
        val latitude = prefs.getString("lat", null)?.toDoubleOrNull() ?: return null
        val longitude = prefs.getString("lng", null)?.toDoubleOrNull() ?: return null
        return MapPoint(latitude, longitude, "موقعیت اصلاح‌شده", PinKind.DRIVER)
            .takeIf { areValidCoordinates(latitude, longitude) }
    }

    @Synchronized
    fun save(context: Context, token: String, point: MapPoint?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storing = point != null && token.isNotBlank()
        // A null point or a blank token clears all keys, which is how clear works.
        val stored = when {
            point != null && token.isNotBlank() -> {
                require(areValidCoordinates(point.lat, point.lng))
                prefs.edit()
                    .putString("session", sessionId(token))
                    .putString("lat", point.lat.toString())
                    .putString("lng", point.lng.toString())
                    .commit()
            }
            else -> prefs.edit().clear().commit()
        }
        check(stored) {
            if (!storing) "Location reset failed"
            else "Location correction could not be saved"
        }
    }

    fun clear(context: Context) = save(context, "", null)
}
