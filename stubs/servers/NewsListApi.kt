// Small working replacement for the news list API (api.newsportal.example): a publication's latest articles, newest first, and their images, from the data files in widgets/news.
package servers

import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray

object NewsListApi {
    /** <publication>/articles.json (article_id, title, category, published_at, updated_at, main_image_urls) and images/. */
    @Volatile var data = File("stubs/servers/widgets/news")

    fun start() = StubHttps.serve("127.0.3.2") { request ->
        if (request.path.startsWith("/v1/images/")) return@serve File(data, "images/" + request.path.removePrefix("/v1/images/"))
        val publication = Regex("/v1/articles/([^/]+)/lists/latest").matchEntire(request.path)?.groupValues?.get(1)
            ?: throw FileNotFoundException(request.path)
        request.newest(JSONArray(File(data, "$publication/articles.json").readText()))
    }
}
