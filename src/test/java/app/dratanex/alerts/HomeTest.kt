package app.dratanex.alerts

import android.content.Intent
import android.graphics.Color
import android.widget.ImageView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /** A paired device whose server can't be reached, with these orders pushed to it. */
    private fun offlineHome(vararg orders: JSONObject): MainActivity {
        serve()
        Pairing.pair(app, CODE, "t1")
        stopServer()
        orders.forEach { push(it) }
        return launch()
    }

    @Test
    fun theCardsShowTheServersSummaryOfToday() {
        serve(listOf(order("a", 5, "cents" to 20000, "fee" to 40000), order("b", 6, "cents" to 10000),
            order("c", 7, "cents" to 5000), order("t", 8, "cents" to 99900, "test" to "1")))
        val a = pairedHome()
        waitFor { "3 طلبات" in a.texts() }
        assertTrue("350 ج.م" in a.texts())
        assertEquals(Color.parseColor("#E5736B"), a.find("-50 ج.م").currentTextColor)
    }

    @Test
    fun withoutTheSummaryTheCardsTotalThisDevicesOrdersOfTodayAndListThemBySection() {
        val a = offlineHome(order("e", 3, "cents" to "12050", "cur" to "EGP", "name" to "منى"),
            order("u", 4, "cents" to "999", "cur" to "USD", "name" to "Omar"),
            order("t", 5, "cents" to "50000", "test" to "1", "name" to "تجربة"),
            order("old", 60 * 24 * 3, "cents" to "700", "name" to "قديم"))
        val texts = a.texts()
        assertTrue("2" in texts)
        assertTrue("120.50 ج.م" in texts)
        assertTrue("+ $9.99" in texts)
        val at = listOf(a.getString(R.string.today_list), "منى", "Omar", "تجربة", a.getString(R.string.earlier), "قديم")
            .map { texts.indexOf(it) }
        assertEquals(at.sorted(), at)
        assertFalse(-1 in at)
    }

    @Test
    fun aCardOpensToItsContactsAndThePhoneDials() {
        val a = offlineHome(order("e", 3, "name" to "منى", "email" to "mona@mail.example", "phone" to "+201001234567"),
            order("u", 4, "name" to "Omar", "phone" to "+15550100"))
        a.click("منى")
        a.click("Omar")
        assertTrue("mona@mail.example" in a.texts() && "+15550100" in a.texts())
        assertEquals(1, a.views().count { it is ImageView && shadowOf(it.drawable).createdFromResId == R.drawable.i_mail })
        a.click("+201001234567")
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+201001234567", dial.dataString)
        a.click("منى")
        assertFalse("mona@mail.example" in a.texts())
    }
}
