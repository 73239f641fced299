package ir.pelnenex.taxi

import android.graphics.Bitmap
import android.graphics.Canvas
import ir.pelnenex.taxi.stubs.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's run command (`mvn -B test -Dtest=RunApp`): starts the stubs/ backend on a loopback
 * port, points the app at it, launches MainActivity in Robolectric and saves the screen it shows
 * as target/screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    @Test
    fun run() {
        val backend = StubBackend.start()
        try {
            System.setProperty("pelnenex.baseUrl", backend.baseUrl)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = ComposeHarness()
            screen.waitUntil("first screen") { screen.texts().isNotEmpty() }
            screen.advance(500)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${out.absolutePath}; it shows: ${screen.texts()}")
        } finally {
            backend.shutdown()
        }
    }
}
