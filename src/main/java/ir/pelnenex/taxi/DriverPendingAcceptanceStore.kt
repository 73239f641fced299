/*
 * Remembers one pending trip id per driver token in private shared preferences. save commits
 * synchronously and returns whether the write succeeded, while clear applies asynchronously.
 */
package ir.pelnenex.taxi

import android.content.Context

import java.security.MessageDigest

object DriverPendingAcceptanceStore {
    private fun key(token: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(token.removePrefix("Token ").trim().toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }
    fun load(context: Context, token: String): Int? =
        context.getSharedPreferences("driver_acceptance", Context.MODE_PRIVATE)
            .getInt(key(token), 0).takeIf { it > 0 }
    fun save(context: Context, token: String, tripId: Int): Boolean =
        context.getSharedPreferences("driver_acceptance", Context.MODE_PRIVATE)
            .edit().putInt(key(token), tripId).commit()
    fun clear(context: Context, token: String) {
        context.getSharedPreferences("driver_acceptance", Context.MODE_PRIVATE)
            .edit().remove(key(token)).apply()
    }
}
