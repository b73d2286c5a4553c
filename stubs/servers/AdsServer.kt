// Replacement for the ads SDK's backend (an outside server): serves the slot-ad selector with the app's ad index, ad packages as zips, mraid.js, anonymous tokens and the gzip analytics upload, on loopback, from the files in stubs/servers/ads.
package servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Routes (the SDK's base URL, set as the system property TEST_RUNNER_SERVER_URL, is [baseUrl]):
 * - GET  slots/v2/android/<appId>/adselector.js: `var richieAdIndex = [...]` (the ads of apps/<appId>.json whose
 *   package exists, with the zip's URL and byte size) followed by adselector.js; ETag / If-None-Match gives 304
 * - GET  ads/packages/<name>.zip: packages/<name>/ zipped
 * - GET  ads/mraid/<sdkVersion>/mraid.js
 * - POST analytics-upload/v1/new-token: {"token"}, a new token the upload then accepts
 * - POST analytics-upload/v2/events: gzip (or plain) {"events":[...]}; 401 unless every event carries a token this
 *   server issued and has not revoked, else 200 and the events are kept in [events]
 */
class AdsServer(private val dataDir: File = File("stubs/servers/ads")) : AutoCloseable {
    private val server = loopbackServer(::route)
    private val validTokens = ConcurrentHashMap.newKeySet<String>()
    private val zips = ConcurrentHashMap<String, ByteArray>()
    val issuedTokens = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<JsonObject>()
    val baseUrl get() = "http://localhost:${server.address.port}/" // the app allows cleartext HTTP to localhost only

    /** Tokens expire on the server side: uploads with any token issued so far are answered 401. */
    fun revokeTokens() = validTokens.clear()

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        when {
            !post && path.size == 5 && path.take(3) == listOf("slots", "v2", "android") && path[4] == "adselector.js" ->
                selector(exchange, path[3])
            !post && path.size == 3 && path[0] == "ads" && path[1] == "packages" && path[2].endsWith(".zip") ->
                packageZip(path[2].removeSuffix(".zip"))?.let { send(exchange, 200, it, "application/zip") }
                    ?: send(exchange, 404)
            !post && path.size == 4 && path[0] == "ads" && path[1] == "mraid" && path[3] == "mraid.js" ->
                send(exchange, 200, File(dataDir, "mraid.js").readBytes(), "application/javascript")
            post && path == listOf("analytics-upload", "v1", "new-token") -> {
                val token = UUID.randomUUID().toString()
                validTokens += token
                issuedTokens += token
                send(exchange, 200, buildJsonObject { put("token", token) }.toString().toByteArray(), "application/json")
            }
            post && path == listOf("analytics-upload", "v2", "events") -> upload(exchange)
            else -> send(exchange, 404)
        }
    }

    private fun selector(exchange: HttpExchange, appId: String) {
        val app = File(dataDir, "apps/$appId.json").takeIf { it.isFile } ?: return send(exchange, 404)
        val index = buildJsonArray {
            for (ad in Json.parseToJsonElement(app.readText()).jsonObject["ads"]!!.jsonArray.map { it.jsonObject }) {
                val name = ad["package"]!!.jsonPrimitive.content
                val zip = packageZip(name) ?: continue
                add(JsonObject(ad + mapOf(
                    "url" to JsonPrimitive("${baseUrl}ads/packages/$name.zip"),
                    "byteSize" to JsonPrimitive(zip.size),
                )))
            }
        }
        val body = ("var richieAdIndex = $index;\n" + File(dataDir, "adselector.js").readText()).toByteArray()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(body).take(8).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) return send(exchange, 304)
        send(exchange, 200, body, "application/javascript")
    }

    /** The package folder as a zip; entries carry a fixed time, so the size in the index matches every download. */
    private fun packageZip(name: String): ByteArray? {
        val dir = File(dataDir, "packages/$name").takeIf { name.matches(Regex("[\\w-]+")) && it.isDirectory } ?: return null
        return zips.getOrPut(name) {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath).apply { time = 0 })
                    zip.write(file.readBytes())
                    zip.closeEntry()
                }
            }
            out.toByteArray()
        }
    }

    private fun upload(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes()
        val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
        val body = if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw
        val batch = (Json.parseToJsonElement(body.decodeToString()).jsonObject["events"] as? JsonArray)
            ?.map { it.jsonObject } ?: return send(exchange, 400)
        if (batch.any { it["richieUserToken"]?.jsonPrimitive?.contentOrNull !in validTokens }) return send(exchange, 401)
        events += batch
        send(exchange, 200, buildJsonObject { put("received", batch.size) }.toString().toByteArray(), "application/json")
    }
}

/** The HTTP server of either SDK backend replacement, started on a free loopback port: [route] answers each exchange. */
internal fun loopbackServer(route: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 0).apply {
        createContext("/") { exchange ->
            try {
                exchange.use(route)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        start()
    }

/** Answers an exchange of either SDK backend replacement. */
internal fun send(exchange: HttpExchange, status: Int, body: ByteArray? = null, type: String? = null) {
    type?.let { exchange.responseHeaders.add("Content-Type", it) }
    exchange.sendResponseHeaders(status, if (body == null) -1 else body.size.toLong())
    body?.let { exchange.responseBody.write(it) }
}
