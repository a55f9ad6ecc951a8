/*
 * Keeps the device's server id, secret and push token in the "pairing" preferences. pair gets them
 * for a code, creds hands them to callers such as Orders.fetch, updateToken refreshes the token in
 * the background, and forget wipes them along with the stored orders. All network calls go through
 * the blocking post.
 */
package app.dratanex.alerts

import android.content.Context
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Links this device to the server and keeps its credentials. */
object Pairing {
    private const val PREFS = "pairing"

    /** True once pairing has stored an id. */
    fun isPaired(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null) != null

    /** Clears the pairing and the stored orders. */
    fun forget(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        Orders.clear(ctx)
    }

    /** Null when not paired. */
    fun creds(ctx: Context): Pair<String, String>? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = p.getString("id", null) ?: return null
        val secret = p.getString("secret", null) ?: return null
        return id to secret
    }

    /** Returns the server's error code (or "HTTP <status>") on failure,
     *  null on success. */
    fun pair(ctx: Context, code: String, token: String): String? {
        val name = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // The code is trimmed and upper-cased, so " ab12 " is sent as "AB12".
        val (status, data) = post("/v1/push/pair", JSONObject().put("code", code.trim().uppercase()).put("token", token).put("name", name))
        // Any status other than 200 fails. A 403 with {"error":{"code":"X"}} returns "X", and a
        // 500 with no error object returns "HTTP 500".
        if (status != 200) return data.optJSONObject("error")?.optString("code", null) ?: "HTTP $status"
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("id", data.getString("id"))
            .putString("secret", data.getString("secret"))
            .putString("token", token)
            .apply()
        return null
    }

    /** Best-effort re-register after an FCM token rotation. */
    fun updateToken(ctx: Context, token: String) {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = p.getString("id", null) ?: return
        Thread { runCatching {
            // runCatching swallows any failure, and the stored token changes only on a 200.
            val (http, _) = post("/v1/push/token", JSONObject().put("id", id).put("secret", p.getString("secret", "")).put("token", token))
            if (http == 200) p.edit().putString("token", token).apply()
        } }.start()
    }

    fun post(path: String, json: JSONObject): Pair<Int, JSONObject> {
        val conn = (URL(AlertsApp.API + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 15000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(json.toString().toByteArray()) }
        // Reading responseCode sends the request, and a connection failure throws here to the
        // caller.
        val status = conn.responseCode
        // Error statuses read errorStream, which may be null. A missing or unparsable body becomes
        // an empty JSONObject.
        val body = (if (status < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
        return status to (runCatching { JSONObject(body) }.getOrDefault(JSONObject()))
    }
}
