package app.dratanex.alerts

import android.content.Context
import android.os.Handler
import android.os.Looper

import org.json.JSONArray
import org.json.JSONObject

/** Locally stored orders, newest first, capped at KEEP rows. */
object Orders {
    private const val PREFS = "orders"
    private const val KEEP = 50

    var listener: (() -> Unit)? = null  // invoked on the main thread after each save

    /** Stored orders, newest first. */
    fun all(ctx: Context): List<JSONObject> {
        // Unparseable stored JSON reads as an empty list rather than throwing.
        val arr = runCatching { JSONArray(prefs(ctx).getString("list", "[]")) }.getOrElse { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /** Adds one pushed order, replacing any stored row with the same id. */
    fun add(ctx: Context, o: JSONObject) = save(ctx, listOf(o) + all(ctx).filter { it.optString("id") != o.optString("id") })

    /** Pulls the orders from the server, keeping local test rows not in the
     *  response. Returns the HTTP code, or 0 when unpaired. */
    fun fetch(ctx: Context): Int {
        val (id, secret) = Pairing.creds(ctx) ?: return 0
        val (code, data) = Pairing.post("/v1/push/orders", JSONObject().put("id", id).put("secret", secret))
        if (code != 200) return code
        val arr = data.optJSONArray("orders") ?: JSONArray()
        val orders = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        // Today's counts go to a separate pref, never into `list`.
        data.optJSONObject("today")?.let { prefs(ctx).edit().putString("today", it.toString()).apply() }
        // The server response replaces `list`. Local rows whose id starts with "test-" survive
        // only if the response lacks that id.
        save(ctx, orders + all(ctx).filter { it.optString("id").startsWith("test-") && it.optString("id") !in orders.map { o -> o.optString("id") }.toSet() })
        return 200
    }

    /** Today's counters from the last fetch, or null. */
    fun today(ctx: Context): JSONObject? =
        prefs(ctx).getString("today", null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Drops the stored orders and counters. */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()

    private fun save(ctx: Context, list: List<JSONObject>) {
        val out = JSONArray()
        // Sorting on "at" compares strings, so it gives time order only if every "at" uses one
        // fixed-width format. Rows beyond KEEP are dropped oldest first.
        list.sortedByDescending { it.optString("at") }.take(KEEP).forEach { out.put(it) }
        prefs(ctx).edit().putString("list", out.toString()).apply()
        // Notify the listener on the main thread.
        Handler(Looper.getMainLooper()).post { listener?.invoke() }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
