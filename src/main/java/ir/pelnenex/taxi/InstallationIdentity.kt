/*
 * Returns one random UUID string per installation. It is stored in private preferences on the
 * first call and reused afterwards, and @Synchronized keeps concurrent first calls from generating
 * two ids.
 */
package ir.pelnenex.taxi

import android.content.Context
import java.util.UUID

object InstallationIdentity {
    @Synchronized
    fun id(context: Context): String {
        val preferences = context.getSharedPreferences("pelnenex_installation", Context.MODE_PRIVATE)
        return preferences.getString("id", null) ?: UUID.randomUUID().toString().also { generated ->
            preferences.edit().putString("id", generated).commit()
        }
    }
}
