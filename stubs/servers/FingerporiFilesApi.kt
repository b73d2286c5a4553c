// Small working replacement for the Fingerpori files API (api.il.fi): lists files by group, newest first, and serves them, from the data files in data/files.
package servers

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object FingerporiFilesApi {
    /** files.json (id, group, title, published_at, url) and the files under <group>/. */
    @Volatile var data = File("stubs/servers/widgets/files")

    fun start() = StubHttps.serve("127.0.3.1") { request ->
        if (request.path != "/v1/files") return@serve File(data, request.path.removePrefix("/v1/files/"))
        val groups = request.query.filter { it.first == "group[]" }.map { it.second }
        val files = JSONArray(File(data, "files.json").readText())
        val found = (0 until files.length()).map { files.getJSONObject(it) }
            .filter { groups.isEmpty() || it.getString("group") in groups }
            .sortedByDescending { it.getString("published_at") }
            .take(request.last("limit")?.toInt() ?: 20)
        JSONObject().put("response", JSONArray(found))
    }
}
