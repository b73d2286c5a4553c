/*
 * Fetches the app config into memory through an ETag-aware download, hands the UTF-8 body to the
 * AppconfigStore and keeps the ETag in SharedPreferences. Each call to download first checks
 * connectivity and reports FAILED without any request when offline. A SUCCESS whose body is
 * missing or rejected by the store is downgraded to FAILED. Any FAILED outcome removes the stored
 * ETag so it is not offered again.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class AppconfigDownload<T : SdkConfig>(
		url: URL,
		downloadFactory: UrlDownloadFactory,
		downloadQueue: IUrlDownloadQueue,
		private val appconfigStore: AppconfigStore<T>,
		private val preferences: SharedPreferences,
		private val networkStateProvider: NetworkStateProvider
) {

	/**
	 * SharedPreferences key under which the ETag is stored.
	 */
	private val RICHIEAppconfigETag = "richieappconfigetag"

	private val download: EtagDownload

	init {
		// Built once per instance, so every call to download reuses the same EtagDownload and URL.
		this.download = EtagDownload(downloadFactory.downloadToMemory(url), downloadQueue)
	}

	fun download(completion: (EtagDownload.Result)->Unit) {
		if (!networkStateProvider.isInternetConnectionAvailable()) {
			Log.debug { "Internet connection not available." }
			completion(EtagDownload.Result.FAILED)
			return
		}

		download.download(object : EtagDownload.Delegate {
			// The stored ETag is only offered when a config is already cached
			override var etag: String?
				get() {
					return if (appconfigStore.appconfig != null) {
						preferences.getString(RICHIEAppconfigETag, null)
					} else null
				}
				set(value) {
					// Writes through apply, so the value is saved in the background rather than
					// before the setter returns.
					val editor = preferences.edit()
					editor.putString(RICHIEAppconfigETag, value)
					editor.apply()
				}

			override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
				var status = result
				if (result == EtagDownload.Result.SUCCESS) {
					val responseData = download.getResponseAsUTF8String()

					// Turns SUCCESS into FAILED when there is no body or setAppConfig returns
					// false.
					if (responseData == null || !appconfigStore.setAppConfig(responseData)) {
						status = EtagDownload.Result.FAILED
					}
				}

				// Results other than FAILED leave the stored ETag untouched.
				if (status == EtagDownload.Result.FAILED) {
					val editor = preferences.edit()
					editor.remove(RICHIEAppconfigETag)
					editor.apply()
				}

				// The completion receives the status after any downgrade, not always the raw
				// result from EtagDownload.
				completion(status)
			}
		})
	}
}
