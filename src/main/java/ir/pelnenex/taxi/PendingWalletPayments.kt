package ir.pelnenex.taxi

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PendingWalletPayments {
    private val lock = Mutex()

    /**
     * The raw token is never stored: the preference key is its SHA-256 hex digest, and passenger
     * and driver ids for the same token are kept apart.
     */
    private fun key(token: String, passenger: Boolean): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "${if (passenger) "passenger" else "driver"}:$digest"
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("pending_wallet_payments", Context.MODE_PRIVATE)

    suspend fun remember(context: Context, token: String, passenger: Boolean, id: Int) = lock.withLock {
        val store = prefs(context)
        val storageKey = key(token, passenger)
        // The copy matters because the set returned by SharedPreferences must not be changed in
        // place. It runs under the lock, so no other remember or recover writes between the read
        // and the write.
        val values = store.getStringSet(storageKey, emptySet()).orEmpty().toMutableSet()
        values += id.toString()
        store.edit().putStringSet(storageKey, values).apply()
    }

    suspend fun recover(context: Context, token: String, passenger: Boolean): Boolean = lock.withLock {
        val store = prefs(context)
        val storageKey = key(token, passenger)
        // At most 10 ids are checked per call, in no fixed order. The rest wait for a later call.
        val ids = store.getStringSet(storageKey, emptySet()).orEmpty().toList().take(10)
        for (raw in ids) {
            val id = raw.toIntOrNull() ?: continue
            val response = try {
                if (passenger) {
                    Repositories.wallets.passengerTopupVerify(
                        token,
                        PassengerTopupVerifyBody(id)
                    )
                } else {
                    Repositories.wallets.verifyTopup(token, TopupVerifyBody(id))
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below cannot swallow coroutine cancellation.
                throw e
            } catch (e: Exception) {
                // A failed request keeps the id stored so a later call retries it.
                continue
            }
            // A 404 means the server no longer knows the payment, so it is dropped as settled.
            val settled = response.isSuccessful || response.code() == 404
            if (!settled) continue
            try {
                // Reread from storage rather than using `ids`, so ids beyond the first 10 are kept;
                // `remember` waits for the lock, so none is stored during verification.
                val values = store.getStringSet(storageKey, emptySet()).orEmpty().toMutableSet()
                values -= raw
                store.edit().putStringSet(storageKey, values).apply()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }
        }
        // True whenever anything was pending, even if no id was confirmed.
        ids.isNotEmpty()
    }
}
