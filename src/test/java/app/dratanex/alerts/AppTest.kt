package app.dratanex.alerts

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import storeserver.StoreServer

/** Runs the app under Robolectric against a fresh server replacement; helpers that act as a user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app = RuntimeEnvironment.getApplication()
    private var server: StoreServer? = null

    @After
    fun stopServer() {
        server?.close()
    }

    /** Starts a fresh server replacement with these orders and version, and points the app at it. */
    protected fun serve(orders: List<JSONObject> = emptyList(), version: JSONObject? = null, file: ByteArray? = null) {
        server?.close()
        val dir = Files.createTempDirectory("store").toFile()
        file?.let { File(dir, "update.apk").writeBytes(it) }
        val data = JSONObject().put("codes", JSONArray(listOf(CODE, "ABC"))).put("orders", JSONArray(orders))
            .putOpt("version", version?.put("file", "update.apk"))
        server = StoreServer(File(dir, "data.json").apply { writeText(data.toString()) })
        System.setProperty("alerts.api", server!!.address)
    }

    protected fun order(id: String, minutesAgo: Long, vararg fields: Pair<String, Any>) = JSONObject()
        .put("id", id).put("at", Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(minutesAgo * 60).toString()).apply { fields.forEach { (k, v) -> put(k, v) } }

    protected lateinit var screen: ActivityController<MainActivity>

    protected fun launch(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return screen.get()
    }

    /** Pairs through the code screen as a user does, and waits for the home screen's first fetch. */
    protected fun pairedHome(): MainActivity = launch().apply {
        enter(CODE)
        waitFor { Pairing.isPaired(this) && Orders.today(this) != null }
    }

    /** Types a code and taps the pair button. */
    protected fun MainActivity.enter(code: String) {
        views().filterIsInstance<EditText>().single().setText(code)
        click(getString(R.string.pair))
    }

    /** Delivers a push to AlertService, as the push service does, and returns the newest notification. */
    protected fun push(intent: Intent): Notification? {
        Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
    }

    protected fun push(o: JSONObject) = push(Intent().apply { o.keys().forEach { putExtra(it, o.getString(it)) } })

    /** Idles the main looper until [done], giving background threads time to finish. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    protected fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    protected fun MainActivity.views() = views(window.decorView)

    protected fun MainActivity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    protected fun MainActivity.find(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }

    /** Taps the view that shows [text], through the nearest ancestor that takes taps. */
    protected fun MainActivity.click(text: String) {
        generateSequence(find(text) as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the icon button that shows the drawable [res]. */
    protected fun MainActivity.tapIcon(res: Int) {
        (views().first { it is ImageView && shadowOf(it.drawable).createdFromResId == res }.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val CODE = "K7Q2M9"
    }
}
