package app.dratanex.alerts

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import java.io.File

import org.junit.Test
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Launch : AppTest() {

    @Test
    fun start() {
        val server = System.getProperty("launch.data")?.let { StoreServer(File(it)) }
        server?.let { System.setProperty("alerts.api", it.address) }
        val activity = launch()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        activity.texts().filter { it.isNotBlank() }.forEach(::println)
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/launch.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server?.close()
    }
}
