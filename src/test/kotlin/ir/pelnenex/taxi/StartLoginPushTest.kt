/*
 * Drives MainActivity under Robolectric against a StubBackend started for each test, finding and
 * clicking Compose nodes by their visible text through ComposeHarness. Each test seeds the server,
 * launches the activity, waits for texts, and then checks SessionStore, the JobScheduler and
 * notification shadows, or the stub's own records. Setup points the app at the stub through the
 * pelnenex.baseUrl system property and gives the active network the internet capability before any
 * activity is built. Teardown shuts the stub down.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import ir.pelnenex.taxi.stubs.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The start, from MainActivity against the stubs/ server: login, the role's app, logout, revoked tokens, push. */
@RunWith(RobolectricTestRunner::class)
class StartLoginPushTest {
    private lateinit var backend: StubBackend
    private val h = ComposeHarness()
    /**
     * A getter, so it always reads the application Robolectric has set up for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = StubBackend.start()
        // Must be set before MainActivity is built, or the app would not be pointed at this test's
        // stub.
        System.setProperty("pelnenex.baseUrl", backend.baseUrl)
        // Robolectric's default network lacks the internet capability, which the app reads as offline.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is attached to whatever network the shadow reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun stop() = backend.shutdown()

    @Test
    fun driverLogsInWithTheCodeSeesTheGateSendsPushTokenAndLogsOut() {
        val mobile = "09121110001"
        backend.seedDriver(mobile)
        // The driver is suspended before launch, so the first screen after a correct code is the
        // status gate showing this reason.
        backend.office.suspend(mobile, "مدارک خودرو منقضی شده")
        Robolectric.buildActivity(MainActivity::class.java).setup()

        h.waitFor("شماره موبایل")
        // The request button stays disabled for an empty number and for a seven-digit one; it is
        // clicked only once the full number is typed.
        assertFalse("empty mobile", enabled("دریافت کد"))
        h.type("شماره موبایل", "0912111")
        assertFalse("short mobile", enabled("دریافت کد"))
        h.type("شماره موبایل", mobile)
        h.click("دریافت کد")
        // Waits until the code the stub issued for this mobile shows up on screen, i.e. the app
        // has filled it in.
        h.waitUntil("the demo code filled in") { backend.lastOtp(mobile)?.let(h::has) == true }
        val code = backend.lastOtp(mobile)!!

        // Chooses a code that is sure to differ from the real one: 222222 if the real code is
        // 111111, otherwise 111111.
        h.type("کد ۶ رقمی", if (code == "111111") "222222" else "111111")
        h.click("تأیید و ورود")
        h.waitFor("نادرست")
        // A rejected code must not leave a token behind.
        assertNull(SessionStore.loadToken(app))

        h.type("کد ۶ رقمی", code)
        h.click("تأیید و ورود")
        // The driver's status gate: a suspended account shows its reason.
        h.waitFor("مدارک خودرو منقضی شده")
        assertEquals("driver", SessionStore.loadRole(app))
        val token = SessionStore.loadToken(app)!!

        // After login the push token is queued as a job; the job delivers it to the server.
        h.waitUntil("the push job") { jobs().getPendingJob(FCM_JOB) != null }
        // Robolectric only records scheduled jobs, so the job is run by hand here.
        runPushJob()
        // The install token from FirebaseMessaging is the value the server must end up holding for
        // this mobile.
        val installToken = FirebaseMessaging.getInstance().token.result
        h.waitUntil("the push token on the server") { backend.fcmTokens()[mobile] == installToken }

        h.click("خروج")
        h.waitFor("شماره موبایل")
        // Logout must revoke the session on the server, not only clear it locally; this is polled
        // through a profile call.
        h.waitUntil("the server refuses the old token") { !tokenAccepted(token) }
        assertNull(SessionStore.loadToken(app))
        // Logout also cancels the pending push-token job.
        assertNull(jobs().getPendingJob(FCM_JOB))
    }

    @Test
    fun passengerChoiceOpensThePassengerApp() {
        val mobile = "09121110002"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        h.click("مسافر")
        h.waitFor("راهدان مسافر")
        h.type("شماره موبایل", mobile)
        h.click("دریافت کد")
        h.waitUntil("the demo code filled in") { backend.lastOtp(mobile)?.let(h::has) == true }
        // No code is typed: the code the app filled in is what gets submitted.
        h.click("تأیید و ورود")
        // Requires both a saved token and the mobile field gone, so a half-finished login does not
        // pass.
        h.waitUntil("the passenger app") { SessionStore.loadToken(app) != null && !h.has("شماره موبایل") }
        assertEquals("passenger", SessionStore.loadRole(app))
        h.waitUntil("the passenger shell") { h.has(PASSENGER_SHELL_TEXT) }
    }

    @Test
    fun revokedTokenReturnsToLoginAndPushesShowNotifications() {
        val mobile = "09121110003"
        val token = backend.seedDriver(mobile)
        backend.office.suspend(mobile, "بدهی پرداخت نشده")
        // Saving the seeded token directly skips the login screens, so the app opens straight at
        // the driver gate.
        SessionStore.save(app, token, "driver", mobile)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        h.waitFor("بدهی پرداخت نشده")

        // A pushed offer and a pushed cancellation each show their notification.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location permission and location services are switched on before the pushes are
        // delivered.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // As in a fresh process: no driver service state or shown offers left by earlier tests in this JVM.
        DriverOnlineService.diagnosticState.value = null
        DriverOfferVisibility.clear()
        val service = Robolectric.buildService(PelnenexFcmService::class.java).create().get()
        service.onMessageReceived(push("trip_offer", "سفر جدید", "میدان آزادی تا فرودگاه، ۸۵٬۰۰۰ تومان"))
        // Both pushes carry trip_id 7 but are different events, so each is expected under its own
        // notification id.
        service.onMessageReceived(push("trip_cancelled", "لغو سفر", "مسافر سفر را لغو کرد"))
        // Gives the posting of the notifications time to finish before the shadow is read.
        h.pump(30)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("میدان آزادی تا فرودگاه، ۸۵٬۰۰۰ تومان", text(notes.getNotification(PelnenexFcmService.NOTIF_ID_TRIP_OFFER)))
        assertEquals("مسافر سفر را لغو کرد", text(notes.getNotification(1002)))

        // The office revokes the session; the next call with it (on coming back) ends it.
        synchronized(backend.lock) { backend.sessions.values.removeIf { it.mobile == mobile } }
        activity.pause().stop()
        h.pump(5)
        // Going to the background and back makes the app call the server again with the revoked
        // token, which ends the session.
        activity.restart().resume()
        h.waitFor("شماره موبایل")
        assertNull(SessionStore.loadToken(app))
    }

    private fun push(event: String, title: String, body: String) =
        RemoteMessage(mapOf("event" to event, "title" to title, "body" to body, "trip_id" to "7"))

    /**
     * A missing notification or missing text gives null, so the asserts above fail with a compare
     * instead of an exception.
     */
    private fun text(n: Notification?): String? = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** False while the button showing [label] carries Compose's Disabled mark. */
    private fun enabled(label: String): Boolean {
        // The label's text node can sit below the button node, so the loop walks up through the
        // parents; a Disabled mark on any of them counts. If no node is found, the result is true.
        var node = h.find(label)
        while (node != null) {
            if (node.config.getOrNull(SemanticsProperties.Disabled) != null) return false
            node = node.parent
        }
        return true
    }

    private fun jobs() = shadowOf(app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler)

    /** Runs FcmRegistrationJob as JobScheduler would; its parameters are built by reflection (hidden constructor). */
    private fun runPushJob() {
        // Picks the constructor with the most parameters. Each one gets a default from defaultOf,
        // so every int parameter, the job id among them, becomes FCM_JOB.
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        ctor.isAccessible = true
        val params = ctor.newInstance(*ctor.parameterTypes.map { defaultOf(it) }.toTypedArray()) as JobParameters
        Robolectric.buildService(FcmRegistrationJob::class.java).create().get().onStartJob(params)
    }

    /**
     * Primitives need non-null values for reflection; every reference type gets null.
     */
    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Int::class.javaPrimitiveType -> FCM_JOB
        Boolean::class.javaPrimitiveType -> false
        Long::class.javaPrimitiveType -> 0L
        else -> null
    }

    /**
     * Blocks the caller because waitUntil's check is not a coroutine; any non-2xx reply counts as
     * the token being refused.
     */
    private fun tokenAccepted(token: String): Boolean = kotlinx.coroutines.runBlocking {
        Repositories.profiles.getProfile(token).isSuccessful
    }

    private companion object {
        /**
         * The job id that the pending-job lookups and the reflected JobParameters use.
         */
        const val FCM_JOB = 2101
        const val PASSENGER_SHELL_TEXT = "سفر با پلننکس"
    }
}
