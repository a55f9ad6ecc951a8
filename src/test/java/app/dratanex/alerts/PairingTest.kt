package app.dratanex.alerts

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest : AppTest() {

    @Test
    fun aKnownCodePairsAndOpensTheHomeScreen() {
        serve()
        val a = launch()
        a.enter(CODE.lowercase() + " ")
        waitFor { a.getString(R.string.settings) in a.texts() }
        val prefs = app.getSharedPreferences("pairing", 0)
        assertTrue(prefs.getString("id", null)!!.isNotEmpty())
        assertTrue(prefs.getString("secret", null)!!.isNotEmpty())
    }

    @Test
    fun anUnknownCodeIsRefusedByTheServerAndAShortOneOnTheSpot() {
        serve()
        val a = launch()
        a.enter("WRONG1")
        waitFor { a.getString(R.string.code_bad) in a.texts() }
        // "ABC" is a code the server knows, but too short to be sent.
        a.enter("ABC")
        assertTrue(a.getString(R.string.code_short) in a.texts())
        Thread.sleep(300)
        assertFalse(Pairing.isPaired(a))
    }

    @Test
    fun aServerErrorWithoutACodeShowsTheHttpStatus() {
        val down = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        down.createContext("/") { ex -> ex.use {
            val body = """{"error":{"message":"down"}}""".toByteArray()
            it.sendResponseHeaders(503, body.size.toLong())
            it.responseBody.write(body)
        } }
        down.start()
        System.setProperty("alerts.api", "http://${down.address.hostString}:${down.address.port}")
        try {
            val a = launch()
            a.enter(CODE)
            val failed = a.getString(R.string.pair_failed)
            waitFor { a.texts().any { it.startsWith(failed) } }
            assertTrue("$failed (HTTP 503)" in a.texts())
        } finally {
            down.stop(0)
        }
    }

    @Test
    fun refreshReplacesTheOrdersKeepsLocalTestRowsAndStoresToday() {
        serve(listOf(order("s-1", 5, "cents" to 10000), order("s-2", 90, "cents" to 5000, "fee" to 500)))
        val a = pairedHome()
        push(order("test-1", 1, "test" to "1"))
        push(order("local-1", 2))
        a.tapIcon(R.drawable.i_refresh)
        waitFor { Orders.all(a).none { it.getString("id") == "local-1" } }
        assertEquals(listOf("test-1", "s-1", "s-2"), Orders.all(a).map { it.getString("id") })
        val today = Orders.today(a)!!
        assertEquals(2, today.getInt("orders"))
        assertEquals(150, today.getInt("sales"))
        assertEquals(145, today.getInt("net"))
    }

    @Test
    fun aServerThatNoLongerKnowsTheDeviceSendsTheAppBackToTheCodeScreen() {
        serve(listOf(order("s-1", 5)))
        val a = pairedHome()
        serve()
        screen.pause().resume()
        waitFor { a.getString(R.string.pair) in a.texts() }
        assertFalse(Pairing.isPaired(a))
        assertTrue(Orders.all(a).isEmpty())
    }
}
