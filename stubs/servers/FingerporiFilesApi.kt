// Small working replacement for the Fingerpori files API (api.il.fi): lists files by group, newest first, and serves them, from the data files in widgets/files.
package servers

import java.io.File
import org.json.JSONArray

object FingerporiFilesApi {
    /** files.json (id, group, title, published_at, url) and the files under <group>/. */
    @Volatile var data = File("stubs/servers/widgets/files")

    fun start() = StubHttps.serve("127.0.3.1") { request ->
        if (request.path != "/v1/files") return@serve File(data, request.path.removePrefix("/v1/files/"))
        val groups = request.query.filter { it.first == "group[]" }.map { it.second }
        request.newest(JSONArray(File(data, "files.json").readText())) { groups.isEmpty() || it.getString("group") in groups }
    }
}
