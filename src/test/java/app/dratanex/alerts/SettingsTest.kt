package app.dratanex.alerts

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun testSoundPostsTheTestAlertOnTheCurrentChannel() {
        serve()
        val a = pairedHome()
        a.click(a.getString(R.string.test_sound))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(AlertsApp.channel(app), n.channelId)
        assertEquals(a.getString(R.string.test_title), shadowOf(n).contentTitle)
        assertEquals(a.getString(R.string.test_body), shadowOf(n).contentText)
    }

    @Test
    fun orderSoundSetsTheBundledToneOrAPickedOne() {
        serve()
        val a = pairedHome()
        fun choose(which: Int) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            a.click(a.getString(R.string.order_sound))
            dialog().listView.performItemClick(null, which, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val start = AlertsApp.channel(app)
        choose(0)
        val bundled = AlertsApp.channel(app)
        assertTrue(bundled != start && nm.getNotificationChannel(start) == null)
        assertEquals(AlertsApp.dratanexSound(app), nm.getNotificationChannel(bundled).sound)
        assertTrue(a.getString(R.string.sound_dratanex) in a.texts())

        choose(1)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.action)
        shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals(bundled, AlertsApp.channel(app))

        val tone = Uri.parse("content://media/internal/audio/media/7")
        choose(1)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        assertTrue(AlertsApp.channel(app) != bundled && nm.getNotificationChannel(bundled) == null)
        assertEquals(tone, nm.getNotificationChannel(AlertsApp.channel(app)).sound)
    }

    @Test
    fun openDashboardOpensTheStoresDashboard() {
        serve()
        val a = pairedHome()
        a.click(a.getString(R.string.open_dash))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://dash.store.example", view.dataString)
    }

    @Test
    fun unpairAsksFirstThenForgetsThePairingAndTheOrders() {
        serve(listOf(order("s-1", 5)))
        val a = pairedHome()
        a.click(a.getString(R.string.unpair))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(Pairing.isPaired(a) && Orders.all(a).isNotEmpty())
        a.click(a.getString(R.string.unpair))
        assertEquals(a.getString(R.string.unpair_q), dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Pairing.isPaired(a))
        assertTrue(Orders.all(a).isEmpty() && Orders.today(a) == null)
        assertTrue(a.getString(R.string.pair) in a.texts())
    }
}
