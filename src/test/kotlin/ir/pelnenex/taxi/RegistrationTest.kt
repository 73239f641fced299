/*
 * Runs driver registration screens of MainActivity, and AppHealthActivity, under Robolectric
 * against a fresh StubBackend per test. Each test signs in by writing the session straight to
 * SessionStore, builds the activity, drives the Compose UI through the harness, then reads the
 * driver record from the server under its lock. Photo steps answer the app's started activities by
 * hand: the camera path writes a JPEG to the Uri the app supplies, and the gallery path returns a
 * FileProvider Uri over a cache file. start() clears FileProvider's static cache so each test's
 * Uris resolve against its own cache folder.
 */
package ir.pelnenex.taxi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import androidx.core.content.FileProvider
import ir.pelnenex.taxi.stubs.StubBackend
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** From MainActivity against the stubs/ server: registration, review, change of vehicle, app health. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    private lateinit var backend: StubBackend
    /**
     * Every wait gives up after 20 seconds.
     */
    private val h = ComposeHarness(timeoutMs = 20_000)
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = StubBackend.start()
        System.setProperty("pelnenex.baseUrl", backend.baseUrl)
        // Only the camera is granted; the app health test adds its own grants.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric's default network lacks the internet capability, which the app reads as offline.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // FileProvider caches its roots statically; each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() = backend.shutdown()

    /** Signs [mobile] in as a driver without going through the code screen and opens the app. */
    private fun open(mobile: String, token: String = backend.login(mobile, "driver")): Activity {
        SessionStore.save(app, token, "driver", mobile)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Read under the backend's lock because server threads update these records; null for an
     * unknown mobile.
     */
    private fun driver(mobile: String) = synchronized(backend.lock) { backend.accounts[mobile]?.driver }

    @Test
    fun newDriverFillsTheWizardWaitsForReviewAndIsApproved() {
        val mobile = "09127770001"
        val activity = open(mobile)
        h.waitFor("ثبت‌نام راننده")
        // The first pass also checks that a bad national ID is refused before moving on.
        fillWizard(activity, wrongNationalIdFirst = true)
        h.waitFor("در انتظار بررسی مدارک")
        val d = driver(mobile)!!
        assertEquals("pending", d.status)
        // The wizard typed the year in Persian digits and the month as "6"; the server stores
        // ASCII with a zero-padded month.
        assertEquals("1370/06/31", d.birthDate)
        // Typed as 12, the letter, 345 and 67, and stored in this one formatted string.
        assertEquals("12 ب 345 - ایران 67", d.plate)
        // One stored document for each of the six photos fillWizard takes.
        assertEquals(6, d.docs.size)

        // Approval happens outside the app, which sees it only after the recheck button is tapped.
        backend.office.approve(mobile)
        h.click("بررسی مجدد")
        h.waitFor("پروفایل")
        assertFalse(h.has("در انتظار بررسی مدارک"))
    }

    @Test
    fun rejectedDriverSeesTheReasonAndResubmits() {
        val mobile = "09127770002"
        val token = backend.seedDriver(mobile)
        // The reason is set on the server before the app opens, so the first screen must show it.
        backend.office.reject(mobile, "عکس بیمه‌نامه خوانا نیست")
        val activity = open(mobile, token)
        h.waitFor("عکس بیمه‌نامه خوانا نیست")
        h.click("ویرایش و ارسال مجدد مدارک")
        fillWizard(activity, wrongNationalIdFirst = false)
        h.waitFor("در انتظار بررسی مدارک")
        assertEquals("pending", driver(mobile)!!.status)
    }

    @Test
    fun suspendedDriverSeesTheBlockedCard() {
        val mobile = "09127770003"
        val token = backend.seedDriver(mobile)
        backend.office.suspend(mobile, "تخلف در سفر")
        open(mobile, token)
        h.waitFor("حساب شما مسدود شده است")
        assertTrue(h.has("تخلف در سفر"))
    }

    @Test
    fun approvedDriverChangesTheVehicleWithThreePhotosAndPlate() {
        val mobile = "09127770004"
        val activity = open(mobile, backend.seedDriver(mobile))
        h.click("پروفایل")
        h.click("تغییر خودرو")
        h.type("مدل خودرو", "سمند")
        h.type("رنگ خودرو", "نقره‌ای")
        // Persian digits here come back as ASCII in the stored plate checked below.
        typePlate("۴۵", "ج", "۶۷۸", "۹۱")
        for (label in listOf("کارت ماشین (رو)", "کارت ماشین (پشت)", "بیمه‌نامه")) {
            h.click(label)
            // The gallery path: the pick request is taken and answered with a content Uri as the
            // result's data.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photoUri()))
            h.waitFor("$label ✓")
        }
        h.click("ثبت تغییر خودرو")
        h.click("ارسال")
        // The upload runs in the background, so the test polls for the pending change.
        h.waitUntil("the change on the server") { driver(mobile)?.pendingVehicle != null }
        assertEquals(listOf("سمند", "نقره‌ای", "45 ج 678 - ایران 91"), driver(mobile)!!.pendingVehicle)
        h.waitUntil("the toast") { ShadowToast.getTextOfLatestToast()?.contains("در انتظار بررسی") == true }
    }

    @Test
    fun appHealthShowsEachCheck() {
        val mobile = "09127770005"
        // The session is saved, but only AppHealthActivity is built.
        SessionStore.save(app, backend.seedDriver(mobile), "driver", mobile)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // A fresh fix with 8 m accuracy, so the location check has a current position to
                // report.
                latitude = 29.4963; longitude = 60.8629; accuracy = 8f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        Robolectric.buildActivity(AppHealthActivity::class.java).setup()
        h.waitFor("پاسخ معتبر از سرور دریافت شد.")
        h.waitFor("موقعیت تازه با دقت قابل قبول از گوشی دریافت شد.")
        // Each text must appear once all checks have run; the message names the missing one.
        for (result in listOf("اتصال اینترنت برقرار است.", "حساب شما تأیید شده است.", "اعلان‌های برنامه فعال است.",
            "محدودیت باتری", "تنظیم ویژه‌ای برای این گوشی لازم نیست.")) {
            assertTrue(result, h.has(result))
        }
    }

    private fun fillWizard(activity: Activity, wrongNationalIdFirst: Boolean) {
        h.type("نام و نام‌خانوادگی", "رضا احمدی")
        h.type("سال", "۱۳۷۰")
        h.type("ماه", "6")
        h.type("روز", "31")
        h.type("شماره گواهینامه", "9876543210")
        // The wrong ID 0013542418 differs from the valid one only in the last, check, digit.
        if (wrongNationalIdFirst) {
            h.type("کد ملی", "0013542418")
            h.click("مرحله بعد")
            h.waitFor("کد ملی معتبر نیست")
        }
        h.type("کد ملی", "0013542419")
        h.click("مرحله بعد")
        h.click("انتخاب سازنده")
        h.click("ایران‌خودرو")
        h.click("انتخاب مدل")
        h.click("پژو پارس")
        h.click("انتخاب رنگ")
        h.click("سفید")
        typePlate("12", "ب", "345", "67")
        h.click("مرحله بعد")
        // Six photos, one per document; each must show its tick before the next.
        for (label in listOf("گواهینامه (رو)", "گواهینامه (پشت)", "کارت ماشین (رو)", "کارت ماشین (پشت)", "بیمه‌نامه", "عکس چهره (سلفی)")) {
            takePhoto(activity, label)
        }
        h.click("مرحله بعد")
        h.click("قوانین را خواندم")
        h.click("ارسال مدارک")
    }

    private fun typePlate(left: String, letter: String, middle: String, region: String) {
        h.type("دو رقم", left)
        h.type("حرف", letter)
        h.type("سه رقم", middle)
        h.type("ایران", region)
    }

    /** The camera app as Android runs it: it writes the picture to the EXTRA_OUTPUT Uri and answers OK. */
    private fun takePhoto(activity: Activity, label: String) {
        // The tap starts the camera request, which the app may raise a little later, hence the
        // wait.
        h.click("عکاسی با دوربین: $label")
        h.waitUntil("the camera for $label") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The app supplies the output Uri; the test writes the picture there as a camera app
        // would.
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(output)!!.use { it.write(jpeg()) }
        // The reply carries no data, since the picture already sits at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        h.click("استفاده از عکس")
        h.waitFor("$label ✓")
    }

    /** A gallery pick as Android returns it: a content Uri over a file. */
    private fun photoUri(): Uri {
        // A name built from nanoTime, so repeated picks in one test write separate files.
        val file = File(File(app.cacheDir, "registration-camera").apply { mkdirs() }, "pick-${System.nanoTime()}.jpg")
        file.writeBytes(jpeg())
        return FileProvider.getUriForFile(app, "${app.packageName}.registration.camera", file)
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        // A 64×48 RGB image with untouched pixels, encoded as JPEG; only its validity as an image
        // matters.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()
}
