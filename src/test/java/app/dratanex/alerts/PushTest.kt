package app.dratanex.alerts

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    @Test
    fun anOrderIsStoredAndAlerted() {
        val n = push(order("ord-7", 1, "amount" to "150 ج.م", "cents" to "15000", "name" to "منى",
            "title" to "طلب جديد", "body" to "150 ج.م من منى"))!!
        assertEquals(listOf("ord-7"), Orders.all(app).map { it.getString("id") })
        assertEquals("منى", Orders.all(app).single().getString("name"))
        assertEquals(AlertsApp.channel(app), n.channelId)
        assertEquals("طلب جديد", shadowOf(n).contentTitle)
        assertEquals("150 ج.م من منى", shadowOf(n).contentText)
    }

    @Test
    fun aMessageWithoutIdIsAlertedUnderTheAppsNameAndNotStored() {
        val n = push(JSONObject().put("body", "مرحبا"))!!
        assertTrue(Orders.all(app).isEmpty())
        assertEquals(app.getString(R.string.app_name), shadowOf(n).contentTitle)
        assertEquals("مرحبا", shadowOf(n).contentText)
    }

    @Test
    fun aNewTokenIsRegisteredWhenPairedAndKeptOnlyAfterTheServerTakesIt() {
        serve()
        pairedHome()
        val prefs = app.getSharedPreferences("pairing", 0)
        push(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2"))
        waitFor { prefs.getString("token", null) == "t2" }
        // A fresh server no longer knows the device: it refuses, and the stored token stays.
        serve()
        push(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t3"))
        Thread.sleep(500)
        assertEquals("t2", prefs.getString("token", null))
    }
}
