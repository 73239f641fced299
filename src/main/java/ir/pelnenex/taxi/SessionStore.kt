package ir.pelnenex.taxi

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// Session persisted in EncryptedSharedPreferences (AES-256, master key in Android Keystore).
object SessionStore {
    private const val PREFS_NAME = "pelnenex_session"
    private const val KEY_TOKEN = "auth_token"
    private const val KEY_ROLE = "user_role"
    private const val KEY_MOBILE = "user_mobile"

    /**
     * Runs on every access: it removes the token from the plain "pelnenex_fcm" file, then builds a
     * new master key and encrypted prefs, with nothing cached.
     */
    private fun prefs(context: Context): SharedPreferences {
        // Drop any token left in the old plain preferences file.
        context.getSharedPreferences("pelnenex_fcm", Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun save(context: Context, token: String, role: String, mobile: String?) {
        // apply() writes asynchronously; a null mobile removes any stored mobile.
        prefs(context).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ROLE, role)
            .putString(KEY_MOBILE, mobile)
            .apply()
    }

    fun loadToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)
    fun loadRole(context: Context): String? = prefs(context).getString(KEY_ROLE, null)
    fun loadMobile(context: Context): String? = prefs(context).getString(KEY_MOBILE, null)

    fun clear(context: Context) {
        // Driver location is wiped together with the session so it never outlives it.
        DriverLocationStore.clear(context)
        prefs(context).edit().clear().apply()
    }
}
