package app.dratanex.alerts

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private fun version(code: Int) = JSONObject().put("code", code).put("name", "1.1.0").put("notes", "تنبيه أوضح")
    private fun MainActivity.banner() = "${getString(R.string.update_ready)} · 1.1.0"

    @Test
    fun aNewerVersionShowsOnBothScreensAndTheVersionLineShowsTheInstalledOne() {
        serve(version = version(2))
        val a = launch()
        waitFor { a.banner() in a.texts() }
        assertTrue("تنبيه أوضح" in a.texts())
        a.enter(CODE)
        waitFor { a.getString(R.string.settings) in a.texts() }
        assertTrue(a.banner() in a.texts())
        assertTrue(a.getString(R.string.version, "1.0.0") in a.texts())
    }

    @Test
    fun theSameVersionShowsNoBanner() {
        serve(version = version(1))
        val a = pairedHome()
        Thread.sleep(300)
        waitFor { a.getString(R.string.settings) in a.texts() }
        assertFalse(a.banner() in a.texts())
    }

    @Test
    fun updateNowDownloadsWithPercentagesAndHandsTheFileToTheInstaller() {
        val file = ByteArray(200_000) { (it % 251).toByte() }
        serve(version = version(2), file = file)
        val a = launch()
        waitFor { a.banner() in a.texts() }
        val shown = mutableListOf<String>()
        ((a.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout)
            .setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    shown += views(child).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.endsWith("%") }
                }
                override fun onChildViewRemoved(parent: View, child: View) {}
            })
        a.click(a.getString(R.string.update_now))
        var install: Intent? = null
        waitFor { shadowOf(app).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("content", install!!.data!!.scheme)
        assertArrayEquals(file, app.contentResolver.openInputStream(install!!.data!!)!!.readBytes())
        val pcts = shown.map { it.removeSuffix("%").toInt() }
        assertEquals(0, pcts.first())
        assertEquals(100, pcts.last())
        assertTrue(pcts.size > 2 && pcts.zipWithNext().all { (x, y) -> x < y })
    }

    @Test
    fun aFailedDownloadSaysWhetherThePermissionToInstallIsMissing() {
        serve(version = version(2))
        val a = launch()
        waitFor { a.banner() in a.texts() }
        a.click(a.getString(R.string.update_now))
        waitFor { a.getString(R.string.update_allow) in a.texts() }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.click(a.getString(R.string.update_now))
        waitFor { a.getString(R.string.update_failed) in a.texts() }
    }
}
