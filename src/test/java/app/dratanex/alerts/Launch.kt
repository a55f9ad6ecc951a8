package app.dratanex.alerts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import storeserver.StoreServer

/**
 * Plays the host's part: starts the app under Robolectric (AlertsApp from the manifest, MainActivity
 * set up), against the server replacement started from -Dlaunch.data when one is given, lets the
 * background work finish, prints the screen's texts in order and writes target/launch.png.
 * Not run as a test by default: mvn -q test -Dtest=Launch -Dlaunch.data=stubs/server/sample.json
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Launch {

    @Test
    fun start() {
        val server = System.getProperty("launch.data")?.let { StoreServer(File(it)) }
        server?.let { System.setProperty("alerts.api", it.address) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        fun texts(v: android.view.View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
            ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())
        texts(root).filter { it.isNotBlank() }.forEach(::println)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/launch.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server?.close()
    }
}
