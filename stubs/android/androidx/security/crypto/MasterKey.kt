// Plain stand-in for androidx.security.crypto.MasterKey: the real key lives in the Android
// keystore, which Robolectric lacks. It holds nothing; EncryptedSharedPreferences ignores it.
package androidx.security.crypto

import android.content.Context

class MasterKey private constructor() {
    enum class KeyScheme { AES256_GCM }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun setKeyScheme(@Suppress("UNUSED_PARAMETER") keyScheme: KeyScheme): Builder = this

        fun build(): MasterKey = MasterKey()
    }
}
