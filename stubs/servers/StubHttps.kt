// Small HTTPS host for the stub servers of outside APIs: port 443 of a loopback address that the run's hosts file gives the API's name.
package servers

import java.io.File
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object StubHttps {
    /** A GET request: its path and its query's name/value pairs in order, decoded (names may repeat, like group[]). */
    class Request(val path: String, val query: List<Pair<String, String>>) {
        /** The answer listing [items] that [keep] takes: newest (published_at) first, as many as `limit` asks (20 by default). */
        fun newest(items: JSONArray, keep: (JSONObject) -> Boolean = { true }) = JSONObject().put("response", JSONArray(
            (0 until items.length()).map { items.getJSONObject(it) }.filter(keep).sortedByDescending { it.getString("published_at") }
                .take(query.lastOrNull { it.first == "limit" }?.second?.toInt() ?: 20)))
    }

    private val running = HashSet<String>()

    /**
     * Serves [handler] on [address]:443 once per run. The handler gives JSON or a file; a missing file is 404, any
     * other failure 500. The key is the one in the run's trust store (pom: keytool), so clients trust it.
     */
    @Synchronized
    fun serve(address: String, handler: (Request) -> Any) {
        if (!running.add(address)) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val server = tls.serverSocketFactory.createServerSocket(443, 50, InetAddress.getByName(address))
        thread(isDaemon = true, name = "stub $address") {
            while (true) server.accept().let { client -> thread(isDaemon = true) { answer(client, handler) } }
        }
    }

    private fun answer(client: Socket, handler: (Request) -> Any) = client.use {
        val input = client.getInputStream().bufferedReader()
        val target = input.readLine()?.split(' ')?.getOrNull(1) ?: return
        while (!input.readLine().isNullOrEmpty()) { /* headers */ }
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val (status, type, body) = try {
            when (val result = handler(Request(target.substringBefore('?'), query))) {
                is File -> if (".." in result.path) throw FileNotFoundException() else Triple("200 OK", "image/png", result.readBytes())
                else -> Triple("200 OK", "application/json", result.toString().toByteArray())
            }
        } catch (e: FileNotFoundException) {
            Triple("404 Not Found", "application/json", JSONObject().put("error", "not found").toString().toByteArray())
        } catch (e: Exception) {
            Triple("500 Internal Server Error", "application/json", JSONObject().put("error", e.toString()).toString().toByteArray())
        }
        val output = client.getOutputStream()
        output.write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(body)
        output.flush()
    }
}
