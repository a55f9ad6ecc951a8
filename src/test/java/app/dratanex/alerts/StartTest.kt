package app.dratanex.alerts

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.widget.EditText

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun opensOnTheCodeScreenWithItsTextsAndAsksForNotifications() {
        serve()
        val a = launch()
        val texts = a.texts()
        listOf(R.string.tagline, R.string.step1, R.string.step2, R.string.step3, R.string.pair)
            .forEach { assertTrue(a.getString(it) in texts) }
        assertEquals(a.getString(R.string.code_hint), a.views().filterIsInstance<EditText>().single().hint)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun firstStartRotatesTheChannelOnceToTheBundledTone() {
        val nm = app.getSystemService(NotificationManager::class.java)
        val first = AlertsApp.channel(app)
        assertTrue(first.matches(Regex("orders_\\d+")))
        assertEquals(AlertsApp.dratanexSound(app), nm.getNotificationChannel(first).sound)
        assertEquals(2, app.getSharedPreferences("sound", 0).getInt("rev", 0))
        // A second start, later, keeps the channel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        app.onCreate()
        assertEquals(first, AlertsApp.channel(app))
        assertEquals(listOf(first), nm.notificationChannels.map { it.id })
    }
}
