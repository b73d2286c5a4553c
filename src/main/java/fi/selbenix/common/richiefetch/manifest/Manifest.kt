package fi.selbenix.common.richiefetch.manifest

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/** One file of a manifest: its path under the manifest's base URL, its size, and its URL. */
data class ManifestFile(val relativePath: String, val size: Long, val url: String)

/** The files a manifest lists. */
class Manifest(val files: List<ManifestFile>)

object ManifestParser {
    /** Reads {"files": [{"path": "a/b.jpg", "size": 123}, ...]}; each URL is schemeAndAuthority + path. Null if not so. */
    @JvmStatic
    fun parseManifest(content: String, schemeAndAuthority: String): Manifest? = try {
        val files = JSONObject(content).getJSONArray("files")
        Manifest((0 until files.length()).map {
            val file = files.getJSONObject(it)
            val path = file.getString("path")
            ManifestFile(path, file.optLong("size"), schemeAndAuthority.removeSuffix("/") + "/" + path.removePrefix("/"))
        })
    } catch (e: JSONException) {
        Log.warn(e)
        null
    }
}

object ManifestPersistence {
    /** Keeps the manifest and its base URL at path; false when it can't be written. */
    @JvmStatic
    fun writeManifestData(content: String, schemeAndAuthority: String, path: String): Boolean = try {
        File(path).apply { parentFile?.mkdirs() }.writeText(JSONObject().put("base", schemeAndAuthority).put("manifest", content).toString())
        true
    } catch (e: Exception) {
        Log.error(e)
        false
    }

    /** The manifest writeManifestData kept at path, or null. */
    @JvmStatic
    fun parseManifestFromPath(path: String): Manifest? {
        val saved = File(path).takeIf { it.exists() }?.let { Helpers.loadStringFromDisk(it) } ?: return null
        return try {
            JSONObject(saved).let { ManifestParser.parseManifest(it.getString("manifest"), it.getString("base")) }
        } catch (e: JSONException) {
            Log.warn(e)
            null
        }
    }
}
