// Replacement for the e-paper SDK's backend (an outside server): serves the app config, the per-organisation catalog SQLite files (full and diffs), entitlements with each edition's key and IV, the issues (metadata and archive, encrypted) built from the page images in stubs/servers/editions, and covers resized by query, on loopback.
package servers

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream

/**
 * Routes (the SDK's base URL, set as the system property TEST_RUNNER_SERVER_URL, is [baseUrl]):
 * - GET appconfig/<appId>/android.json: apps/<appId>.json with {{base}} replaced; ETag / If-None-Match gives 304
 * - GET editions/catalog/<org>.sqlite3: the organisation's catalog (tables issues, issues_ext, meta) as a file
 * - GET editions/catalog/<org>.sqlite3/diff/<hash>?generation=<g>: the SQL that takes generation g to the current one,
 *   headed by g's issues hash; the whole file when g is not known
 * - GET editions/entitlements/<uuid>.json?accepted_variants=a,b: archive and metadata URLs, versions, the edition's key
 *   and IV (source_iv); the variant is the first accepted one the edition comes in (md when its catalog entry has
 *   "mdf": true, else hd or sd). A paid edition needs `Authorization: Bearer <token>` with a token [signIn] issued: none gives 400,
 *   an unknown one 403
 * - GET editions/issues/<uuid>/<variant>/metadata.xml and archive.tar: the reader's issue format, AES-CBC encrypted
 *   (variant md: MDF pages and the common bitmap store, whose files are empty as the renderer is a stand-in, with the
 *   images as thumbnails)
 * - GET editions/covers/<uuid>.png?width&height&mode=fit|crop|stretch&dpr: the first page, resized
 * The catalog starts from catalog.json; [publish] and [withdraw] make a new generation.
 */
class EditionsServer(private val dataDir: File = File("stubs/servers/editions")) : AutoCloseable {
    private class Generation(val number: Int, val hash: String, val rows: List<JsonObject>, val file: ByteArray)

    private val server = loopbackServer(::route)
    private val work = Files.createTempDirectory("editions-server").toFile()
    private val catalogs = ConcurrentHashMap<String, MutableList<Generation>>()
    private val keys = ConcurrentHashMap<String, Pair<ByteArray, ByteArray>>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val random = SecureRandom()
    private val columns = listOf("uuid", "published_at", "name", "description", "product_name", "org_tag", "product_tag",
        "master_cover", "metadata_version", "package_version", "is_available_free")
    /** Each request as "<path>?<query>", in order. */
    val requests = CopyOnWriteArrayList<String>()
    val baseUrl get() = "http://localhost:${server.address.port}/"

    init {
        val start = Json.parseToJsonElement(File(dataDir, "catalog.json").readText()).jsonObject
        for ((org, rows) in start) newGeneration(org, rows.jsonArray.map { it.jsonObject })
    }

    /** A token this server then accepts for paid editions (what a sign-in would give). */
    fun signIn(): String = UUID.randomUUID().toString().also { tokens += it }

    /** Adds or replaces (same uuid) an edition in the organisation's catalog: a new generation. */
    fun publish(org: String, edition: JsonObject) {
        val uuid = edition["uuid"]!!.jsonPrimitive.content
        newGeneration(org, catalogs.getValue(org).last().rows.filter { it["uuid"]!!.jsonPrimitive.content != uuid } + edition)
    }

    fun withdraw(org: String, uuid: String) =
        newGeneration(org, catalogs.getValue(org).last().rows.filter { it["uuid"]!!.jsonPrimitive.content != uuid })

    override fun close() {
        server.stop(0)
        work.deleteRecursively()
    }

    private fun route(exchange: HttpExchange) {
        requests += exchange.requestURI.let { "${it.path}?${it.rawQuery.orEmpty()}" }
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        when {
            path.size == 3 && path[0] == "appconfig" && path[2] == "android.json" -> appConfig(exchange, path[1])
            path.size == 3 && path.take(2) == listOf("editions", "catalog") && path[2].endsWith(".sqlite3") ->
                catalogs[path[2].removeSuffix(".sqlite3")]?.last()
                    ?.let { send(exchange, 200, it.file, "application/vnd.sqlite3") } ?: send(exchange, 404)
            path.size == 5 && path.take(2) == listOf("editions", "catalog") && path[3] == "diff" ->
                diff(exchange, path[2].removeSuffix(".sqlite3"), query["generation"]?.toIntOrNull())
            path.size == 3 && path.take(2) == listOf("editions", "entitlements") ->
                entitlement(exchange, path[2].removeSuffix(".json"), query["accepted_variants"].orEmpty().split(','))
            path.size == 5 && path.take(2) == listOf("editions", "issues") -> issueFile(exchange, path[2], path[3], path[4])
            path.size == 3 && path.take(2) == listOf("editions", "covers") -> cover(exchange, path[2].removeSuffix(".png"), query)
            else -> send(exchange, 404)
        }
    }

    private fun appConfig(exchange: HttpExchange, appId: String) {
        val file = File(dataDir, "apps/$appId.json").takeIf { appId.matches(Regex("[\\w-]+")) && it.isFile }
            ?: return send(exchange, 404)
        val body = file.readText().replace("{{base}}", baseUrl).toByteArray()
        val etag = "\"" + sha256(body).take(16) + "\""
        exchange.responseHeaders.add("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) return send(exchange, 304)
        send(exchange, 200, body, "application/json")
    }

    // region catalog

    /** The catalog row of an edition of catalog.json's shape (the columns above, then featured_until). */
    private fun values(org: String, e: JsonObject): List<Any?> {
        fun text(key: String) = e[key]?.jsonPrimitive?.contentOrNull
        val cover = ImageIO.read(File(dataDir, "pages/" + e["pages"]!!.jsonArray.first().jsonPrimitive.content))
        val coverJson = buildJsonObject {
            put("width", cover.width)
            put("height", cover.height)
            put("url", "${baseUrl}editions/covers/${text("uuid")}.png")
        }
        return listOf(text("uuid"), text("published_at"), text("name"), text("description"), text("product_name"), org,
            text("product_tag"), coverJson.toString(), version(e, "metadata_version"), version(e, "package_version"),
            if (e["free"]?.jsonPrimitive?.booleanOrNull == true) 1 else 0, text("featured_until"))
    }

    private fun version(e: JsonObject, key: String) = e[key]?.jsonPrimitive?.intOrNull ?: 1

    private fun newGeneration(org: String, rows: List<JsonObject>) {
        val generations = catalogs.getOrPut(org) { CopyOnWriteArrayList() }
        val number = generations.size + 1
        val hash = sha256(rows.sortedBy { it["uuid"].toString() }.joinToString("\n").toByteArray())
        val file = File(work, "$org-$number.sqlite3")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE issues (uuid TEXT PRIMARY KEY, published_at TEXT, name TEXT, description TEXT, " +
                "product_name TEXT, org_tag TEXT, product_tag TEXT, master_cover TEXT, metadata_version INTEGER, " +
                "package_version INTEGER, is_available_free INTEGER)")
            db.execSQL("CREATE TABLE issues_ext (uuid TEXT PRIMARY KEY, featured_until TEXT)")
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
            for (row in rows) {
                val values = values(org, row)
                db.insert("issues", null, ContentValues().apply { columns.forEachIndexed { i, c -> put(c, values[i]?.toString()) } })
                db.insert("issues_ext", null, ContentValues().apply { put("uuid", values[0] as String); put("featured_until", values[11] as String?) })
            }
            meta(generations.lastOrNull()?.hash, hash, number).forEach { (k, v) ->
                db.insert("meta", null, ContentValues().apply { put("key", k); put("value", v) })
            }
        }
        generations += Generation(number, hash, rows, file.readBytes())
    }

    private fun meta(previousHash: String?, hash: String, generation: Int) =
        listOfNotNull("issues_hash" to hash, "generation" to "$generation", previousHash?.let { "previous_issues_hash" to it })

    /** The statements taking generation [from] to the current one, one a line, as the client applies them. */
    private fun diff(exchange: HttpExchange, org: String, from: Int?) {
        val generations = catalogs[org] ?: return send(exchange, 404)
        val old = generations.firstOrNull { it.number == from }
            ?: return send(exchange, 200, generations.last().file, "application/vnd.sqlite3")
        val current = generations.last()
        val before = old.rows.associateBy { it["uuid"]!!.jsonPrimitive.content }
        val after = current.rows.associateBy { it["uuid"]!!.jsonPrimitive.content }
        val lines = mutableListOf("-- richie-sqlite-diff-merged: " + buildJsonObject { put("previous_issues_hash", old.hash) })
        for ((uuid, row) in before) if (after[uuid] != row) {
            lines += "DELETE FROM issues WHERE uuid = ${literal(uuid)};"
            lines += "DELETE FROM issues_ext WHERE uuid = ${literal(uuid)};"
        }
        for ((uuid, row) in after) if (before[uuid] != row) {
            val values = values(org, row)
            lines += "INSERT INTO issues (${columns.joinToString()}) VALUES (${values.take(columns.size).joinToString { literal(it) }});"
            lines += "INSERT INTO issues_ext (uuid, featured_until) VALUES (${literal(uuid)}, ${literal(values[11])});"
        }
        meta(old.hash, current.hash, current.number).forEach { (k, v) ->
            lines += "INSERT OR REPLACE INTO meta (key, value) VALUES (${literal(k)}, ${literal(v)});"
        }
        send(exchange, 200, lines.joinToString("\n").toByteArray(), "application/x-richie-sqlite-diff")
    }

    private fun literal(value: Any?): String = when (value) {
        null -> "NULL"
        is Number -> value.toString()
        else -> "'" + value.toString().replace("'", "''") + "'"
    }

    // endregion
    // region issues

    private fun edition(uuid: String) = catalogs.values.map { it.last() }.flatMap { it.rows }
        .firstOrNull { it["uuid"]!!.jsonPrimitive.content == uuid.lowercase() }

    /** The edition's key and IV: made once, kept for the server's life. */
    private fun keyOf(uuid: String) = keys.getOrPut(uuid) { ByteArray(16).also(random::nextBytes) to ByteArray(16).also(random::nextBytes) }

    private fun entitlement(exchange: HttpExchange, uuid: String, accepted: List<String>) {
        val edition = edition(uuid) ?: return send(exchange, 404, """{"error":"unknown edition"}""".toByteArray(), "application/json")
        if (edition["free"]?.jsonPrimitive?.booleanOrNull != true) {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                ?: return send(exchange, 400, """{"error":"token required"}""".toByteArray(), "application/json")
            if (token !in tokens) return send(exchange, 403, """{"error":"no entitlement"}""".toByteArray(), "application/json")
        }
        val offered = if (edition["mdf"]?.jsonPrimitive?.booleanOrNull == true) listOf("md") else listOf("hd", "sd")
        val variant = accepted.firstOrNull { it in offered } ?: offered.last()
        val (key, iv) = keyOf(edition["uuid"]!!.jsonPrimitive.content)
        val base = "${baseUrl}editions/issues/${edition["uuid"]!!.jsonPrimitive.content}/$variant/"
        send(exchange, 200, buildJsonObject {
            put("archive_url", base + "archive.tar")
            put("metadata_url", base + "metadata.xml")
            put("variant_name", variant)
            put("metadata_version", version(edition, "metadata_version"))
            put("package_version", version(edition, "package_version"))
            put("key", hex(key))
            put("source_iv", hex(iv))
        }.toString().toByteArray(), "application/json")
    }

    private fun issueFile(exchange: HttpExchange, uuid: String, variant: String, name: String) {
        val edition = edition(uuid) ?: return send(exchange, 404)
        val id = edition["uuid"]!!.jsonPrimitive.content
        val pages = edition["pages"]!!.jsonArray.map { it.jsonPrimitive.content }
        val pageGuids = pages.indices.map { UUID.nameUUIDFromBytes("$id/$it".toByteArray()).toString() }
        val plain = when (name) {
            "metadata.xml" -> metadata(edition, variant, pages, pageGuids).toByteArray().let { it + " ".repeat((16 - it.size % 16) % 16).toByteArray() }
            "archive.tar" -> tar(listOfNotNull(("common.bs" to ByteArray(0)).takeIf { variant == "md" }) + pages.flatMapIndexed { i, page ->
                val image = File(dataDir, "pages/$page")
                val files = if (variant == "md") listOf("mdf", "bs", "ts").map { "pages/$i.$it" to ByteArray(0) } else listOf("pages/$i.png" to image.readBytes())
                files + ("thumbnails/$i.png" to png(scale(ImageIO.read(image), 150, 200, "fit")))
            })
            else -> return send(exchange, 404)
        }
        val (key, iv) = keyOf(id)
        val cipher = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
        send(exchange, 200, cipher.doFinal(plain), "application/octet-stream")
    }

    /** The issue's XML: the first page alone on the right (the cover), then the others two by two. */
    private fun metadata(e: JsonObject, variant: String, pages: List<String>, guids: List<String>): String {
        fun attr(v: String?) = v.orEmpty().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
        fun page(i: Int, side: String?): String {
            val image = ImageIO.read(File(dataDir, "pages/${pages[i]}"))
            val files = if (variant == "md") "originalWidth=\"${image.width}\" originalHeight=\"${image.height}\" " +
                "mdf=\"pages/$i.mdf\" bitmapStore=\"pages/$i.bs\" textStore=\"pages/$i.ts\"" else "image=\"pages/$i.png\""
            return "<page guid=\"${guids[i]}\" analyticsId=\"page-${i + 1}\"${side?.let { " side=\"$it\"" }.orEmpty()}>" +
                "<portrait width=\"${image.width}\" height=\"${image.height}\" $files>" +
                "<thumbnail width=\"150\" height=\"200\" image=\"thumbnails/$i.png\"/></portrait></page>"
        }
        val spreads = listOf(listOf(0)) + (1 until pages.size).chunked(2)
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<issue guid=\"${e["uuid"]!!.jsonPrimitive.content}\" metadataVersion=\"${version(e, "metadata_version")}\" " +
            "packageVersion=\"${version(e, "package_version")}\" title=\"${attr(e["name"]?.jsonPrimitive?.contentOrNull)}\" " +
            "productName=\"${attr(e["product_name"]?.jsonPrimitive?.contentOrNull)}\" " +
            "productTag=\"${attr(e["product_tag"]?.jsonPrimitive?.contentOrNull)}\" " +
            "publishDate=\"${e["published_at"]!!.jsonPrimitive.content.take(10)}\" variant=\"$variant\"" +
            (if (variant == "md") " commonBitmapStore=\"common.bs\">" else ">") +
            "<article title=\"${attr(e["description"]?.jsonPrimitive?.contentOrNull)}\" pages=\"${guids.joinToString(" ")}\"/>" +
            spreads.joinToString("") { s ->
                "<spread>" + s.joinToString("") { page(it, if (s.size == 1) "right" else null) } + "</spread>"
            } + "</issue>"
    }

    /** A tar archive of the given files. */
    private fun tar(files: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { bytes ->
        TarArchiveOutputStream(bytes).use { out ->
            for ((name, data) in files) {
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = data.size.toLong() })
                out.write(data)
                out.closeArchiveEntry()
            }
        }
    }.toByteArray()

    // endregion
    // region covers

    private fun cover(exchange: HttpExchange, uuid: String, query: Map<String, String>) {
        val edition = edition(uuid) ?: return send(exchange, 404)
        val dpr = query["dpr"]?.toIntOrNull() ?: 1
        val width = (query["width"]?.toIntOrNull() ?: 0) * dpr
        val height = (query["height"]?.toIntOrNull() ?: 0) * dpr
        val mode = query["mode"] ?: "stretch"
        if (width <= 0 || height <= 0 || mode !in listOf("fit", "crop", "stretch")) return send(exchange, 400)
        val image = ImageIO.read(File(dataDir, "pages/" + edition["pages"]!!.jsonArray.first().jsonPrimitive.content))
        send(exchange, 200, png(scale(image, width, height, mode)), "image/png")
    }

    /** fit: inside the box, aspect kept; crop: covers the box, centre cut out; stretch: the box exactly. */
    private fun scale(image: BufferedImage, width: Int, height: Int, mode: String): BufferedImage {
        val ratio = when (mode) {
            "fit" -> minOf(width.toDouble() / image.width, height.toDouble() / image.height)
            "crop" -> maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
            else -> 0.0
        }
        val w = if (mode == "stretch") width else (image.width * ratio).roundToInt().coerceAtLeast(1)
        val h = if (mode == "stretch") height else (image.height * ratio).roundToInt().coerceAtLeast(1)
        val out = BufferedImage(if (mode == "crop") width else w, if (mode == "crop") height else h, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply {
            drawImage(image, (out.width - w) / 2, (out.height - h) / 2, w, h, null)
            dispose()
        }
        return out
    }

    private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    // endregion

    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
