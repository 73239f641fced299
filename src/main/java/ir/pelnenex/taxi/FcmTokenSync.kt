package ir.pelnenex.taxi

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Push-token state lives in the "pelnenex_fcm" preferences so a pending token and its
 * acknowledgement survive process death, while registration exposes the live state to observers.
 */
object FcmTokenSync {
    private const val PREFS = "pelnenex_fcm"
    private const val KEY_PENDING = "pending_token"
    private const val FCM_JOB_ID = 2101

    // read and bumped under the object's lock; clearPending() bumps it so work
    // started before a logout no longer changes the registration state
    private var generation = 0L

    private val _registration = MutableStateFlow(PushRegistrationState.UNKNOWN)
    internal val registration: StateFlow<PushRegistrationState> = _registration

    /** REGISTERED only when the backend confirmed delivery for the current session */
    internal fun registrationStatus(context: Context): PushRegistrationState {
        if (FirebaseApp.getApps(context).isEmpty())
            return PushRegistrationState.UNAVAILABLE
        val session = sessionToken(context)
        if (session.isNullOrBlank()) return PushRegistrationState.UNKNOWN
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The acknowledgement is stored per session id, so a token confirmed for an earlier login
        // does not count as registered for the current one.
        if (prefs.getString("registered_session", null) ==
            DriverLocationStore.sessionId(session)) {
            return PushRegistrationState.REGISTERED
        }
        return _registration.value
    }

    /**
     * Called on login: fetches the current FCM token and schedules sending it.
     */
    fun onLoggedIn(context: Context, authToken: String) {
        // Normalised the same way as sessionToken(), so "Token abc" and "abc" compare equal in the
        // checks below.
        val expected = authToken.removePrefix("Token ").trim()
        // Captured before any async work. Each callback compares against it and drops its result
        // if clearPending() ran in between.
        val runGeneration = synchronized(this) { generation }
        // no Firebase app configured: push is unavailable
        if (FirebaseApp.getApps(context).isEmpty()) {
            _registration.value = PushRegistrationState.UNAVAILABLE
            return
        }
        _registration.value = PushRegistrationState.PENDING
        // if registration is still pending after 15s, report FAILED
        CoroutineScope(Dispatchers.IO).launch {
            delay(15_000)
            synchronized(this@FcmTokenSync) {
                // Only a state still at PENDING becomes FAILED, so a registration that completed
                // within 15 s is not overwritten.
                if (runGeneration == generation && sessionToken(context) == expected &&
                    _registration.value == PushRegistrationState.PENDING) {
                    _registration.value = PushRegistrationState.FAILED
                }
            }
        }
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { fcmToken ->
                synchronized(this) {
                    if (runGeneration != generation || sessionToken(context) != expected) return@addOnSuccessListener
                    storePending(context, fcmToken)
                    trySend(context)
                }
            }
            .addOnFailureListener {
                synchronized(this) {
                    if (runGeneration == generation && sessionToken(context) == expected)
                        _registration.value = PushRegistrationState.FAILED
                }
            }
        // also retry any pending token left from a previous session/failure
        trySend(context)
    }

    private fun sessionToken(context: Context) =
        SessionStore.loadToken(context)?.removePrefix("Token ")?.trim()

    @Synchronized
    fun storePending(context: Context, fcmToken: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // a new push token is undelivered again: forget the old session's ack
            .edit().remove("auth_token").remove("registered_session")
            .putString(KEY_PENDING, fcmToken).apply()
        _registration.value = PushRegistrationState.PENDING
    }

    /** cancels the scheduled job and clears all stored push state */
    @Synchronized
    fun clearPending(context: Context) {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(FCM_JOB_ID)
        // invalidates in-flight work, including a token fetch that resolves late
        generation++
        _registration.value = PushRegistrationState.UNKNOWN
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    @Synchronized
    fun trySend(context: Context) {
        val token = sessionToken(context)
        if (token.isNullOrBlank()) return
        // no Firebase app configured: don't schedule
        if (FirebaseApp.getApps(context).isEmpty()) return
        // A fixed job id means scheduling again replaces the queued job, so repeated calls leave a
        // single send job.
        val info = JobInfo.Builder(FCM_JOB_ID, ComponentName(context, FcmRegistrationJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        scheduler.schedule(info)
    }

    /**
     * Serialises sends so overlapping job runs never post tokens at the same time.
     */
    private val sendMutex = Mutex()

    /** sends a pending token for the current session. returns true → retry later */
    internal suspend fun sendPending(context: Context): Boolean = sendMutex.withLock {
        try {
            val token = sessionToken(context)?.takeIf { it.isNotBlank() } ?: return false
            val runGeneration = synchronized(this) { generation }
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // With no stored token, the current Firebase token is fetched, blocking for up to 20
            // s. A timeout throws and ends in the retry branch.
            val pending = prefs.getString(KEY_PENDING, null)
                ?: Tasks.await(
                    FirebaseMessaging.getInstance().token,
                    20, TimeUnit.SECONDS
                )
            // The session can change during the fetch. Retrying avoids sending this token under a
            // different login.
            if (sessionToken(context) != token) return true // session changed; retry later
            val result = Repositories.session.updateFcmToken(token, FcmTokenBody(pending))
            // commit the outcome under the lock, only if neither the generation
            // nor the session changed while the request was in flight
            synchronized(this) {
                if (runGeneration != generation || sessionToken(context) != token) return true
                // a newer token arrived while the request was in flight: retry with it
                val current = prefs.getString(KEY_PENDING, null)
                // current is null when pending was fetched directly rather than stored.
                if (current != null && current != pending) return true
                return when {
                    result.isSuccessful -> {
                        // commit() writes synchronously, so the acknowledgement is on disk before
                        // the job is told not to retry.
                        prefs.edit().remove(KEY_PENDING)
                            .putString("registered_session", DriverLocationStore.sessionId(token))
                            .commit()
                        _registration.value = PushRegistrationState.REGISTERED
                        false
                    }
                    // client errors are not retried; the pending token is kept
                    result.code() in listOf(400, 401, 403, 404) -> {
                        _registration.value = PushRegistrationState.FAILED
                        false
                    }
                    else -> {
                        _registration.value = PushRegistrationState.FAILED
                        true
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Network errors and fetch timeouts end here and are retried through the job's
            // backoff.
            _registration.value = PushRegistrationState.FAILED
            true // retry later
        }
    }
}
