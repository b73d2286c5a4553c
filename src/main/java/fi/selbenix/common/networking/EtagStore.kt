/*
 * Persists ETags in private SharedPreferences, keyed by the URL's string form. An identifier
 * selects a separate file named with an ".etag_store" suffix. Entries come from a direct set, from
 * a response's ETag header or from a download's etag, and writes use apply.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class EtagStore(context: Context, identifier: String? = null) {

	private val prefs: SharedPreferences

	init {
		prefs = context.getSharedPreferences(identifier?.let { "$it.etag_store" } ?: "etag_store", Context.MODE_PRIVATE)
	}

	operator fun get(url: URL): String? {
		return prefs.getString(url.toString(), null)
	}

	operator fun set(url: URL, etag: String) {
		val editor = prefs.edit()
        editor.putString(url.toString(), etag)
		editor.apply()
	}

	/**
	 * Nothing is stored or cleared when the header is absent.
	 */
	fun setFromResponse(url: URL, response: UrlDownloadResponse) {
		response.responseHeader("ETag")?.let { eTag ->
            set(url, eTag)
        }
	}

	fun setFromDownload(download: URLDownload) {
		download.etag?.let { eTag ->
			set(download.url, eTag)
		}
	}

	fun remove(url: URL) {
		val editor = prefs.edit()
		editor.remove(url.toString())
		editor.apply()
	}
}
