package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider

/**
 * Holds an instance of [Editions] once created.
 * Remember to call [create] once while loading.
 */
internal object EditionsHolder {
    /**
     * Null until create has run once. Only this module can assign it.
     */
    var instance: Editions? = null
        internal set

    /**
     * Initialize Editions.
     * @param appId App id.
     * @param tokenProvider Provider for auth token.
     * @param analyticsListener For receiving calls to track events. To see available meta keys see
     * class [EditionEventKeys]
     * @param context Not-null context for reference to application context.
     * @param adManager Optional manager for showing ads.
     * @param configuration Configuration of Editions itself. If omitted, a default configuration
     * will be used.
     *
     * In case another instance of Editions already exists a warning will be logged and the
     * initialization will abort without changing the previous instance.
     */
    fun create(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager?,
        configuration: EditionsConfiguration = EditionsConfiguration(),
    ) {
        // The first call wins. Later calls only log and return, so any different appId, context or
        // configuration they pass is ignored.
        instance?.let {
            Log.warn { "Editions has already been initialized." }
            return
        }
        instance = Editions(appId, tokenProvider, analyticsListener, context, adManager, configuration)
    }
}
