/*
 * Renders the wallet tabs inside a bare ComponentActivity (or the whole MainActivity for the debt
 * case) against a stub started per test, and works them through ComposeHarness by visible text.
 * Server state is set through backend.office and the stub's hooks before anything is shown.
 * Expected money strings are built with toMoney, so they match the app's formatting. The tall
 * screen plus scrollTo makes the lazy-list rows compose. clickExact and enabled walk up the
 * semantics tree to the node that carries the click action or the Disabled mark.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ir.pelnenex.taxi.stubs.StubBackend
import ir.pelnenex.taxi.stubs.sampleSheba
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.annotation.Config

/** The driver wallet tab and the passenger wallet tab, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp") // tall enough that the lazy lists compose every row
class WalletTest {
    private lateinit var backend: StubBackend
    private val h = ComposeHarness()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the last started DriverOnlineService, so it can be destroyed before the next one is
     * built and again in teardown.
     */
    private var service: ServiceController<DriverOnlineService>? = null

    @Before
    fun start() {
        backend = StubBackend.start()
        System.setProperty("pelnenex.baseUrl", backend.baseUrl)
    }

    @After
    fun stop() {
        // The service is destroyed before the backend goes down.
        service?.destroy()
        backend.shutdown()
    }

    @Test
    fun driverWalletPagesFiltersTopsUpSavesAccountAndWithdraws() {
        val mobile = "09121230001"
        val token = backend.seedDriver(mobile)
        // Twenty-one credits of 1,000 give a balance of 21,000 and one row more than a page.
        repeat(21) { backend.office.adjustWallet(mobile, 1_000) }
        show { DriverWalletTab(token) }

        // Balance and the first page of 20 (newest first); "more" brings the 21st, oldest row.
        h.waitFor(toman(21_000))
        scrollTo(end = true)
        h.waitFor("نمایش بیشتر")
        // The newest row shows 21,000, so the 20th row shows 2,000; the row showing 1,000 (the
        // oldest) is not on page one.
        assertEquals(1, count("مانده ${2_000.0.toMoney()}"))
        assertEquals(0, count("مانده ${1_000.0.toMoney()}"))
        h.click("نمایش بیشتر")
        scrollTo(end = true)
        // Page two brings the 1,000 row, and the button disappears because nothing is left to
        // load.
        h.waitUntil("page two") { count("مانده ${1_000.0.toMoney()}") == 1 && !h.has("نمایش بیشتر") }
        // Back to the top, where the top-up button and the filter chips are.
        scrollTo(end = false)

        // Top-up in test mode raises the balance; the kind filter shows only top-ups.
        h.click("شارژ کیف پول")
        h.click(100_000L.toMoney())
        h.click("پرداخت")
        h.waitFor("کیف پول شارژ شد")
        // 21,000 + 100,000 = 121,000.
        h.waitFor(toman(121_000))
        // clickExact is needed here because this chip's word also appears inside the top-up
        // button's text.
        clickExact("شارژ")
        // The filter passes only when the adjustment rows are gone and the +100,000 top-up row is
        // still shown.
        h.waitUntil("top-ups only") { count("اصلاح دفتر") == 0 && h.has("+" + 100_000.0.toMoney()) }
        clickExact("همه")
        h.waitUntil("all kinds again") { count("اصلاح دفتر") > 0 }

        // The payout account is saved and shown with the bank read off the sheba.
        h.click("ثبت حساب")
        h.type("شماره شبا", sampleSheba("017"))
        h.type("نام صاحب حساب", "علی رضایی")
        h.click("ذخیره‌ی حساب")
        h.waitFor("حساب بانکی ذخیره شد")
        h.waitFor("بانک ملی ایران")
        // The sheba is shown with an IR prefix.
        h.waitFor("IR" + sampleSheba("017"))

        // Outside the range the request cannot be sent and the dialog says why.
        clickExact("تسویه")
        h.type("مبلغ (تومان)", "20000")
        // 20,000 is below the 50,000 minimum.
        h.waitFor("حداقل مبلغ برداشت ${50_000L.toMoney()} تومان است")
        assertFalse(enabled("ثبت درخواست تسویه"))
        // 500,000 is more than the 121,000 balance.
        h.type("مبلغ (تومان)", "500000")
        h.waitFor("مبلغ بیشتر از حد قابل برداشت است")
        assertFalse(enabled("ثبت درخواست تسویه"))

        // Inside it, the request is listed (money held) and can be cancelled (money back).
        h.type("مبلغ (تومان)", "60000")
        h.click("ثبت درخواست تسویه")
        h.waitFor("درخواست تسویه ثبت شد")
        h.waitFor("در انتظار بررسی")
        // The request holds 60,000: 121,000 − 60,000 = 61,000.
        h.waitFor(toman(61_000))
        h.click("لغو درخواست")
        h.waitFor("درخواست تسویه لغو شد")
        h.waitUntil("status cancelled") { count("لغو شد") == 1 }
        // Cancelling returns the held 60,000, bringing the balance back to 121,000, and no cancel
        // button is left.
        h.waitFor(toman(121_000))
        assertEquals(0, count("لغو درخواست"))

        // Two completed trips, ended 3 and 10 days ago: the earnings show the server's periods.
        val trips = listOf(completeTrip(mobile), completeTrip(mobile))
        // Trips are shared with the server threads, so they are changed under the lock. endedAt is
        // moved back 3 and 10 days (86,400,000 ms per day), and each trip's net is fare −
        // commission.
        val net = synchronized(backend.lock) {
            trips.zip(listOf(3L, 10L)).map { (id, days) ->
                backend.trips[id]!!.run { endedAt -= days * 86_400_000L; fare - commission }
            }
        }
        // The earnings are shown only after a refresh, since the trips were changed behind the
        // tab's back.
        h.click("به‌روزرسانی")
        scrollTo(end = false)
        h.waitFor("امروز: ۰ سفر • خالص ۰ تومان")
        // Only the trip from 3 days ago falls inside the last 7 days, so its net is net[0]; the
        // all-time line sums both trips.
        h.waitFor("۷ روز اخیر: ۱ سفر • خالص ${net[0].toMoney()} تومان")
        h.waitFor("از ابتدا: ۲ سفر • خالص ${net.sum().toMoney()} تومان")
    }

    /** A cash trip the driver (played without a socket) takes from a new passenger and completes. */
    private fun completeTrip(driver: String): Int {
        // The driver goes online next to the pickup point of the request below.
        backend.driverSays(driver, """{"type":"online","lat":35.701,"lng":51.401}""")
        val trip = runBlocking {
            RemoteTripRepository(ApiClient.service, cargoMode = false)
                .requestTrip(backend.login("0935123${1000 + backend.trips.size}"), TripRequestBody(35.70, 51.40, 35.76, 51.41, "cash"))
                .body()!!.id
        }
        backend.driverSays(driver, """{"type":"accept","trip_id":$trip}""")
        for (stage in listOf("arrived", "started", "completed")) {
            // The pickup code is sent with every stage; the started stage is the one that needs
            // it.
            backend.driverSays(driver, """{"type":"stage","trip_id":$trip,"status":"$stage","pickup_code":"${backend.pickupCode(trip)}"}""")
        }
        return trip
    }

    @Test
    fun passengerWalletShowsTransactionsAndTopUpRaisesBalance() {
        val mobile = "09121230002"
        val token = backend.login(mobile, "passenger")
        backend.office.adjustWallet(mobile, 5_000, passenger = true)
        show { PassengerWalletTab(token) }

        h.waitFor(toman(5_000))
        h.waitFor("اصلاح دفتر")
        h.click("شارژ کیف پول")
        // The passenger tab's amount chip has its own label, not the formatted number the driver
        // tab uses.
        h.click("100 هزار")
        h.click("پرداخت")
        h.waitFor("کیف پول شارژ شد")
        // 5,000 + 100,000 = 105,000.
        h.waitFor(toman(105_000))
        h.waitFor("+" + 100_000.0.toMoney())
    }

    @Test
    fun paymentsRememberedAtOnceAreAllVerifiedLater() {
        val token = backend.login("09121230004", "passenger")
        val ids = runBlocking {
            // 48 top-up requests of 10,000 each are created; none of them is verified yet.
            List(48) { Repositories.wallets.passengerTopupRequest(token, PassengerTopupBody(10_000)).body()!!.payment_id }
        }
        // Eight top-ups remember their payments at the same moment, then recovery verifies them.
        val gate = CountDownLatch(1)
        // Eight threads of six ids each wait on the latch, so their remember calls start together
        // and overlap; join waits for all of them.
        ids.chunked(6).map { part ->
            thread { gate.await(); runBlocking { part.forEach { PendingWalletPayments.remember(app, token, true, it) } } }
        }.also { gate.countDown() }.forEach { it.join() }
        // The expected 480,000 = 48 × 10,000 holds only if every payment remembered concurrently
        // is kept and then verified.
        runBlocking { repeat(6) { PendingWalletPayments.recover(app, token, true) } }
        val wallet = runBlocking { Repositories.wallets.passengerWallet(token).body()!!.wallet }
        // A delta of 0.0: the balance must match exactly.
        assertEquals(480_000.0, wallet.balance, 0.0)
    }

    @Test
    fun driverInDebtGoingOnlineSeesWalletDialogAndTopsUpFromIt() {
        val mobile = "09121230003"
        SessionStore.save(app, backend.seedDriver(mobile), "driver", mobile)
        // A debt of 250,000 before the driver tries to go online.
        backend.office.adjustWallet(mobile, -250_000)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        goOnline()
        h.waitFor("هشدار کیف پول")
        h.waitFor("بدهی فعلی: ${250_000.0.toMoney()} تومان")
        h.click("متوجه شدم")
        h.waitFor(toman(-250_000))
        h.click("شارژ کیف پول")
        h.click(100_000L.toMoney())
        h.click("پرداخت")
        // −250,000 + 100,000 = −150,000; after this, the second attempt must actually reach the
        // server.
        h.waitFor(toman(-150_000))
        goOnline()
        h.waitUntil("online on the server") { backend.isOnline(mobile) }
    }

    /** Flips the switch and runs the service Android would start. */
    private fun goOnline() {
        // Only one service instance lives at a time.
        service?.destroy()
        h.click("آفلاین")
        var intent: Intent? = null
        // Robolectric records the start request without running it, so the test captures the
        // intent the app passed.
        h.waitUntil("the service start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // create() and then startCommand (flags 0, startId 1) play what Android would do with that
        // intent.
        service = Robolectric.buildService(DriverOnlineService::class.java, intent).create().startCommand(0, 1)
    }

    private fun show(content: @Composable () -> Unit) {
        // A bare activity, so the tab is composed alone, without MainActivity's login flow.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        h.pump()
    }

    /** Scrolls the lazy list to its first or last item, so that item's rows are composed. */
    private fun scrollTo(end: Boolean) {
        // Takes the first node that can scroll, assuming it is the tab's lazy list.
        val list = h.nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        // 1e6 px overshoots in either direction, which reaches the first or last item.
        list.config[SemanticsActions.ScrollBy].action!!(0f, if (end) 1e6f else -1e6f)
        h.pump(3)
    }

    private fun toman(amount: Long) = "${amount.toMoney()} تومان"

    /**
     * Counts only nodes whose joined text matches exactly, so longer texts that contain it are not
     * counted.
     */
    private fun count(text: String) = h.nodes().count { label(it) == text }

    private fun label(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** Clicks the control whose own text is exactly [text] (chips share words with buttons). */
    private fun clickExact(text: String) {
        h.waitUntil("'$text'") { h.nodes().any { label(it) == text } }
        var node: SemanticsNode? = h.nodes().first { label(it) == text }
        // Walks up from the text node to the nearest ancestor that carries the click action.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        h.pump()
    }

    /**
     * Same walk as in the login test: a Disabled mark on any ancestor makes it false, and a text
     * that is not found gives true.
     */
    private fun enabled(text: String): Boolean {
        var node = h.find(text)
        while (node != null) {
            if (node.config.getOrNull(SemanticsProperties.Disabled) != null) return false
            node = node.parent
        }
        return true
    }
}
