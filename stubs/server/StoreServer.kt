/*
 * A small working replacement for the store's server, which can't be had here. It serves, on
 * loopback, the calls the app makes: pairing by code, the store's orders with today's totals, push
 * token updates, and the latest app version with its file. It starts from a JSON data file:
 *   {"codes": ["K7Q2"], "orders": [{"id", "at", "cents", "fee", "test", ...}],
 *    "version": {"code": 2, "name": "1.1.0", "notes": "...", "file": "update.apk"}}
 * where "file" is read beside the data file. Paired devices are kept in memory only, so a fresh
 * replacement knows none.
 */
package storeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

class StoreServer(dataFile: File) : AutoCloseable {
    private val data = JSONObject(dataFile.readText())
    private val folder = dataFile.absoluteFile.parentFile
    private val devices = ConcurrentHashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to point the app at (the system property "alerts.api"). */
    val address = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"

    init {
        http.createContext("/v1/push/") { ex -> ex.use { handle(it) } }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod == "GET" && ex.requestURI.path == FILE) return sendFile(ex)
        val req = runCatching { JSONObject(ex.requestBody.reader().readText()) }.getOrElse { JSONObject() }
        val device = devices[req.optString("id")]?.takeIf { it.optString("secret") == req.optString("secret") }
        val (status, body) = when (ex.requestURI.path) {
            "/v1/push/pair" -> pair(req)
            "/v1/push/orders" -> if (device == null) FORBIDDEN else 200 to orders()
            "/v1/push/token" -> if (device == null) FORBIDDEN else 200 to JSONObject().also { device.put("token", req.optString("token")) }
            "/v1/push/update" -> data.optJSONObject("version")?.let { 200 to latest(it) } ?: failure("NO_VERSION")
            else -> failure("NOT_FOUND")
        }
        send(ex, status, body.toString().toByteArray())
    }

    private fun pair(req: JSONObject): Pair<Int, JSONObject> {
        val codes = data.optJSONArray("codes") ?: JSONArray()
        if ((0 until codes.length()).none { codes.optString(it) == req.optString("code") }) return 400 to
            JSONObject().put("error", JSONObject().put("code", "BAD_CODE"))
        val id = UUID.randomUUID().toString()
        val secret = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        devices[id] = JSONObject().put("secret", secret).put("token", req.optString("token")).put("name", req.optString("name"))
        return 200 to JSONObject().put("id", id).put("secret", secret)
    }

    /** The store's orders newest first, and today's totals (UTC day, whole pounds) of its non-test orders. */
    private fun orders(): JSONObject {
        val arr = data.optJSONArray("orders") ?: JSONArray()
        val all = (0 until arr.length()).map { arr.getJSONObject(it) }.sortedByDescending { Instant.parse(it.getString("at")) }
        val day = LocalDate.now(ZoneOffset.UTC)
        val todays = all.filter { it.optString("test").isEmpty() && Instant.parse(it.getString("at")).atOffset(ZoneOffset.UTC).toLocalDate() == day }
        val cents = todays.sumOf { it.optLong("cents") }
        val today = JSONObject().put("day", day.toString()).put("orders", todays.size)
            .put("sales", cents / 100).put("net", (cents - todays.sumOf { it.optLong("fee") }) / 100)
        return JSONObject().put("orders", JSONArray(all)).put("today", today)
    }

    private fun latest(v: JSONObject) = JSONObject().put("code", v.getLong("code")).put("name", v.getString("name"))
        .put("notes", v.optString("notes")).put("url", FILE)

    private fun sendFile(ex: HttpExchange) {
        val file = data.optJSONObject("version")?.optString("file")?.let { File(folder, it) }?.takeIf { it.isFile }
        if (file == null) send(ex, 404, failure("NO_FILE").second.toString().toByteArray()) else send(ex, 200, file.readBytes())
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun failure(code: String) = 404 to JSONObject().put("error", JSONObject().put("code", code))

    companion object {
        private const val FILE = "/v1/push/update/file"
        private val FORBIDDEN = 403 to JSONObject().put("error", JSONObject().put("code", "FORBIDDEN"))
    }
}
