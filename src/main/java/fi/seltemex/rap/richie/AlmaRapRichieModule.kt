/*
 * Bridges an editions SDK to React Native: JavaScript calls the `@ReactMethod` functions, and SDK
 * callbacks come back as promise results or as "authToken", "analytics" and "download" events sent
 * through `sendEvent`. `initialize` must resolve first, because it stores the `editions` instance
 * that most other methods force-unwrap. Tokens make a round trip: the SDK asks for one, the
 * pending completion is kept in `tokenCompletion`, JavaScript gets an "authToken" event and
 * answers through `provideToken`. SDK calls are posted to the main looper, while cover bitmaps are
 * written to `CoverImageCache` on a separate thread.
 */
package fi.seltemex.rap.richie

import android.os.Handler
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import fi.selbenix.Richie
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.Page
import java.util.Date
import java.util.UUID
import org.json.JSONException

class AlmaRapRichieModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /**
   * Created in `initialize` and passed to every `downloadEdition` call, so download progress for
   * all editions goes out as "download" events tagged with the edition uuid.
   */
  var downloadListener: DownloadProgressListener? = null
  /**
   * Stays null until the SDK callback in `initialize` delivers an instance; methods that use
   * `editions!!` throw if called before that.
   */
  var editions: Editions? = null
  /**
   * Holds the SDK's pending token completion between the "authToken" event and the reply from
   * `provideToken`; a new request before a reply replaces the earlier completion.
   */
  var tokenCompletion: ((token: String) -> Unit)? = null
  /**
   * Built on first use, so cover cache settings and lookups share one instance obtained with the
   * React context.
   */
  private val coverCache: CoverImageCache by lazy {
    CoverImageCache.getInstance(reactContext)
  }

  @ReactMethod
  fun initialize(appId: String, promise: Promise) {
    val tokenProvider = object : TokenProvider {
      override val hasToken = true
      override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
      ) {
        // The completion is kept rather than answered here, because the token has to come from
        // JavaScript asynchronously.
        tokenCompletion = completion
        val reasonName = when (reason) {
          is TokenProvider.RequestReason.NoAccess -> NO_ACCESS
          is TokenProvider.RequestReason.NoEntitlements -> NO_ENTITLEMENTS
          is TokenProvider.RequestReason.NoToken -> NO_TOKEN
        }
        val reasonBundle = Arguments.createMap()
        reasonBundle.putString("reason", reasonName)
        // JavaScript is expected to answer this event by calling `provideToken`; the "reason"
        // field holds one of the NO_ACCESS, NO_ENTITLEMENTS or NO_TOKEN strings.
        sendEvent("authToken", reasonBundle)
      }
    }

    val analyticsListener = object : AnalyticsListener {
      override fun onAnalyticsEvent(event: AnalyticsEvent) {
        Log.i(NAME, "Event: ${event.name}")
        val bundle = Arguments.createMap()
        bundle.putString("type", event.name.toString())

        val parameters = Arguments.createMap()
        // Parameters with empty values are dropped, so for example {a: "1", b: ""} is sent as data
        // {a: "1"}.
        for ((key, value) in event.parameters) {
          if (value.isEmpty()) continue
          parameters.putString(key, value)
        }

        bundle.putMap("data", parameters)
        sendEvent("analytics", bundle)
      }
    }

    downloadListener = object : DownloadProgressListener {
      override fun editionWillStartDownload(edition: Edition) {
        Log.i(NAME, "editionWillStartDownload ${edition.id}")
        val bundle = Arguments.createMap()
        bundle.putString("uuid", edition.id.toString())
        bundle.putString("type", "started")
        sendEvent("download", bundle)
      }

      override fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long
      ) {
        Log.i(NAME, "editionDownloadProgress ${edition.id} $progress")
        val bundle = Arguments.createMap()
        bundle.putString("uuid", edition.id.toString())
        bundle.putString("type", "inProgress")
        // Progress is clamped to 0..1 before sending, so 1.02 becomes 1.0 and -0.1 becomes 0.0.
        bundle.putDouble("progress", progress.coerceIn(0f, 1f).toDouble())
        sendEvent("download", bundle)
      }

      override fun editionDidDownload(edition: Edition) {
        Log.i(NAME, "editionDidDownload ${edition.id}")
        val bundle = Arguments.createMap()
        bundle.putString("uuid", edition.id.toString())
        bundle.putString("type", "finished")
        sendEvent("download", bundle)
      }

      override fun editionDidFailDownload(edition: Edition, exception: Throwable?) {
        Log.i(NAME, "editionDidFailDownload ${edition.id}", exception)
        val bundle = Arguments.createMap()
        bundle.putString("uuid", edition.id.toString())
        bundle.putString("type", "failed")
        // When there is no exception or it has no message, "reason" is put as null.
        bundle.putString("reason", exception?.message)
        sendEvent("download", bundle)
      }

      override fun editionDownloadCanceled(edition: Edition) {
        Log.i(NAME, "editionDownloadCanceled ${edition.id}")
        val bundle = Arguments.createMap()
        bundle.putString("uuid", edition.id.toString())
        bundle.putString("type", "canceled")
        sendEvent("download", bundle)
      }
    }

    val configuration = EditionsConfiguration(
      StorageOption.INTERNAL
    )
    // `Richie.start` is called before requesting editions; the callback below then stores the
    // instance, which may be null, and settles the promise.
    Richie.start(appId, reactApplicationContext)
    Richie.editions(
      tokenProvider,
      analyticsListener,
      configuration
    ) { editions ->
      this.editions = editions
      if (editions != null) {
        promise.resolve(null)
      } else {
        Log.e(NAME, "Failed to initialize Richie Editions")
        promise.reject(INIT_ERROR, "Richie Editions initialization failed")
      }
    }
  }

  @ReactMethod
  fun configureCoverCache(maxSizeBytes: Double, maxAgeMs: Double) {
    // JavaScript numbers arrive as Double, so `toLong` drops any fraction, e.g. 1048576.9 becomes
    // 1048576.
    coverCache.maxCacheSize = maxSizeBytes.toLong()
    coverCache.maxCacheAge = maxAgeMs.toLong()
  }

  @ReactMethod
  fun clearCoverCache() {
    coverCache.clearCache()
  }

  @ReactMethod
  fun provideToken(token: String) {
    // The completion is invoked at most once per request; because it is cleared afterwards, later
    // calls do nothing until the SDK asks again.
    tokenCompletion?.let { it(token) }
    tokenCompletion = null
  }

  @ReactMethod
  fun updateFeed(promise: Promise) {
    val editions = editions!!

    // Resolves with whatever value the feed update callback passes.
    editions.updateFeed { value ->
      promise.resolve(value)
    }
  }

  @ReactMethod
  fun getProducts(promise: Promise) {
    // The SDK call is posted to the main looper, because React methods run on the native modules
    // thread.
    val handler = Handler(reactContext.mainLooper)
    handler.post {
      val editions = editions!!

      editions.editionProductsProvider.products { products ->
        val productsMap = Arguments.createMap()
        // A null product list yields an empty map; products are keyed by tag, so a later product
        // with the same tag replaces an earlier one.
        for (product in products.orEmpty()) {
          val productInfo = Arguments.createMap()
          productInfo.putString("tag", product.tag)
          productInfo.putString("displayName", product.displayName)
          productsMap.putMap(product.tag, productInfo)
        }
        promise.resolve(productsMap)
      }
    }
  }

  @ReactMethod
  fun getEditions(productTag: String, publishedBefore: Double, count: Double, promise: Promise) {
    val handler = Handler(reactContext.mainLooper)
    handler.post {
      val currentEditions = editions!!
      // Downloaded editions are read once, before the request, and used to mark each returned
      // edition that is already stored.
      val downloadedEditions = currentEditions.downloadedEditionsProvider.downloadedEditions()

      // `publishedBefore` is epoch milliseconds passed as a Double.
      val date = Date(publishedBefore.toLong())
      editions!!.editionProvider.editions(
        listOf(productTag),
        null,
        date,
        count.toInt()
      ).next { result: Result<Page> ->
        val receivedEditions = result.getOrNull()
        if (receivedEditions != null) {
          val list = Arguments.createArray()
          for (edition in receivedEditions.editions) {
            val map = Arguments.createMap()
            map.putString("uuid", edition.id.toString())
            map.putString("title", edition.title)
            map.putDouble("publishTimestamp", edition.date.time.toDouble())
            // Aspect ratio is width divided by height, e.g. 600x800 gives 0.75; a zero height
            // falls back to 0.75.
            map.putDouble("coverAspectRatio", if (edition.coverSize.height > 0) edition.coverSize.width.toDouble() / edition.coverSize.height else 0.75)
            // "downloadedTime" is added only when a downloaded edition with the same id is found
            // by a linear search.
            downloadedEditions.firstOrNull { e -> e.edition.id == edition.id }?.also { downloaded ->
                  map.putDouble("downloadedTime", downloaded.downloadedDate.time.toDouble())
            }
            list.pushMap(map)
          }
          promise.resolve(list)
        } else {
          Log.w(NAME, "Failed to read editions list")
          promise.reject(EDITIONS_LIST_ERROR, "Failed to read editions list")
        }
      }
    }
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun fetchCoverUri(uuid: String, width: Double, height: Double, promise: Promise) {
    val widthInt = width.toInt()
    val heightInt = height.toInt()
    // The cache key is computed from the raw uuid string and the truncated size before the uuid is
    // checked.
    val cacheKey = coverCache.cacheKey(uuid, widthInt, heightInt)

    val uuidObj = try {
      UUID.fromString(uuid)
    } catch (e: IllegalArgumentException) {
      promise.reject("COVER_IMAGE_ERROR", "Invalid UUID")
      return
    }

    // A cached cover is returned right away and then refreshed in the background
    val cachedUrl = coverCache.getCachedFileUrl(cacheKey)
    // With a cached file the promise resolves at once, and the fetch below still runs to refresh
    // the cache; its outcome is then only logged.
    if (cachedUrl != null) {
      promise.resolve(cachedUrl)
    }

    fetchAndCacheCover(uuidObj, widthInt, heightInt, cacheKey) { result ->
      if (cachedUrl != null) {
        result.exceptionOrNull()?.let {
          Log.w(NAME, "Error refreshing cover for $uuid: ${it.message}")
        }
      } else {
        result.onSuccess { promise.resolve(it) }
        result.exceptionOrNull()?.let { error ->
          val code = (error as? CoverFetchException)?.code ?: COVER_IMAGE_ERROR
          promise.reject(code, error.message)
        }
      }
    }
  }

  /**
   * Looks up the edition, requests its cover bitmap at the given size, saves the bitmap under
   * `cacheKey` and reports the file URL or a `CoverFetchException` through `onResult`, which may
   * be called on the main thread or on the worker thread.
   */
  private fun fetchAndCacheCover(
    uuidObj: UUID,
    width: Int,
    height: Int,
    cacheKey: String,
    onResult: (Result<String>) -> Unit
  ) {
    // `editions` is force-unwrapped before posting, so a call before initialization throws on the
    // caller's thread.
    val editions = editions!!
    val handler = Handler(reactContext.mainLooper)
    handler.post {
      editions.editionProvider.edition(uuidObj) { edition ->
        if (edition == null) {
          onResult(Result.failure(CoverFetchException(MISSING_COVER_IMAGE, "Edition not found")))
          return@edition
        }

        editions.editionCoverProvider.coverBitmapForEdition(edition, IntSize(width, height)) { bitmap, exception ->
          when {
            exception != null -> {
              // The failure message is the exception's `name`.
              onResult(Result.failure(CoverFetchException(COVER_IMAGE_ERROR, exception.name)))
            }
            bitmap == null -> {
              onResult(Result.failure(CoverFetchException(MISSING_COVER_IMAGE, "Missing cover image")))
            }
            else -> {
              // Saving runs on a new thread, so the bitmap is written to disk off the main looper.
              Thread {
                val uri = coverCache.saveToCache(cacheKey, bitmap)
                if (uri != null) {
                  onResult(Result.success(uri))
                } else {
                  onResult(Result.failure(CoverFetchException(COVER_IMAGE_ERROR, "Failed to cache cover image")))
                }
              }.start()
            }
          }
        }
      }
    }
  }

  /**
   * An invalid uuid returns without any signal; a valid one reports progress only through
   * "download" events, since there is no promise.
   */
  @ReactMethod
  fun startToDownloadEdition(uuid: String) {
    val uuid2: UUID
    try {
      uuid2 = UUID.fromString(uuid)
    } catch (e: IllegalArgumentException) {
      return
    }

    Handler(reactContext.mainLooper).post {
      editions!!.editionProvider.edition(uuid2) { edition ->
        if (edition != null) {
          // Nothing happens when no edition matches the uuid.
          editions!!.editionPresenter.downloadEdition(edition, downloadListener!!)
        }
      }
    }

  }

  @ReactMethod
  fun deleteDownloadedEdition(uuid: String, promise: Promise) {
    val uuid2: UUID
    try {
      uuid2 = UUID.fromString(uuid)
    } catch (e: IllegalArgumentException) {
      promise.reject(EDITION_NOT_FOUND, "Invalid UUID")
      return
    }

    val handler = Handler(reactContext.mainLooper)
    handler.post {
      // The promise resolves when the delete callback fires; no rejection path exists here.
      editions!!.downloadedEditionsManager.deleteEdition(uuid2) {
        promise.resolve(null)
      }
    }
  }

  @ReactMethod
  fun deleteAllDownloadedEditions(promise: Promise) {
    val handler = Handler(reactContext.mainLooper)
    handler.post {
      // Only the second callback settles the promise; the first is an empty lambda.
      editions!!.downloadedEditionsManager.deleteAllDownloadedEditions({}, {
        promise.resolve(null)
      })
    }
  }

  @ReactMethod
  fun getAllDownloadedEditions(promise: Promise) {
    val handler = Handler(reactContext.mainLooper)
    handler.post {

      // Each entry is reduced to its uuid and download time in epoch milliseconds.
      val downloadedEditions: List<DownloadedEdition> = editions!!.downloadedEditionsProvider.downloadedEditions()

      val downloadedEditionArray: WritableArray = Arguments.createArray()
      for (downloadedEdition in downloadedEditions) {
        val edition = downloadedEdition.edition
        val date = downloadedEdition.downloadedDate

        val downloadedEditionDict = Arguments.createMap()
        downloadedEditionDict.putString("uuid", edition.id.toString())
        downloadedEditionDict.putDouble("downloadedTime", date.time.toDouble())
        downloadedEditionArray.pushMap(downloadedEditionDict)
      }

      promise.resolve(downloadedEditionArray)
    }
  }

  @ReactMethod
  fun openEdition(uuid: String, promise: Promise) {
    val uuid2: UUID
    try {
      uuid2 = UUID.fromString(uuid)
    } catch (e: IllegalArgumentException) {
      promise.reject(EDITION_NOT_FOUND, "Invalid UUID")
      return
    }

    val handler = Handler(reactContext.mainLooper)
    handler.post {
      editions!!.editionProvider.edition(uuid2) { edition ->
        if (edition != null) {
          // An open error is passed to JavaScript as its `toString()` text under OPEN_ERROR.
          editions!!.editionPresenter.openEdition(edition, reactContext) { error ->
            if (error == null) {
              promise.resolve(null)
            } else {
              promise.reject(OPEN_ERROR, error.toString())
            }
          }
        } else {
          promise.reject(EDITION_NOT_FOUND, "Edition not found")
        }
      }
    }
  }

  @ReactMethod
  fun openEditionAtPage(uuid: String, page: Double, promise: Promise) {
    val uuid2: UUID
    try {
      uuid2 = UUID.fromString(uuid)
    } catch (e: IllegalArgumentException) {
      promise.reject(EDITION_NOT_FOUND, "Invalid UUID")
      return
    }

    val handler = Handler(reactContext.mainLooper)
    handler.post {
      editions!!.editionProvider.edition(uuid2) { edition ->
        if (edition != null) {
          // `page` arrives as a Double and is truncated, so 3.7 opens page 3.
          editions!!.editionPresenter.openEdition(edition, reactContext, page.toInt()) { error ->
            if (error == null) {
              promise.resolve(null)
            } else {
              promise.reject(OPEN_ERROR, error.toString())
            }
          }
        } else {
          promise.reject(EDITION_NOT_FOUND, "Edition not found")
        }
      }
    }
  }

  /**
   * `addListener` and `removeListeners` are no-ops that exist for React Native's
   * `NativeEventEmitter`, which calls them when JavaScript subscribes and unsubscribes.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  /**
   * Events go through `RCTDeviceEventEmitter` to JavaScript listeners registered under
   * `eventName`.
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  /**
   * `NAME` is both the module name seen by JavaScript and the log tag; the other constants are
   * promise rejection codes and token reason strings.
   */
  companion object {
    const val NAME = "AlmaRapRichie"

    const val INIT_ERROR = "INIT_ERROR"
    const val EDITIONS_LIST_ERROR = "EDITIONS_LIST_ERROR"
    const val EDITION_NOT_FOUND = "EDITION_NOT_FOUND"
    const val OPEN_ERROR = "OPEN_ERROR"
    const val COVER_IMAGE_ERROR = "COVER_IMAGE_ERROR"
    const val MISSING_COVER_IMAGE = "MISSING_COVER_IMAGE"
    const val NO_ACCESS = "NO_ACCESS"
    const val NO_ENTITLEMENTS = "NO_ENTITLEMENTS"
    const val NO_TOKEN = "NO_TOKEN"
  }

  /**
   * Carries a rejection code with the message so `fetchCoverUri` can reject with a code that
   * matches the failure.
   */
  private class CoverFetchException(val code: String, message: String) : Exception(message)
}
