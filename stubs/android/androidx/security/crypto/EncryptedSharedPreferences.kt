// Plain stand-in for androidx.security.crypto.EncryptedSharedPreferences: encryption needs a key
// from the Android keystore, which Robolectric lacks, so this hands back the plain SharedPreferences
// file of the same name.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences

class EncryptedSharedPreferences private constructor() {
    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme,
        ): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }
}
