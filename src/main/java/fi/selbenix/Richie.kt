package fi.selbenix

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.reader.bookmarks.BookmarksGateway

/**
 * The Richie SDK's main entrypoint. This object can be used to create various "factories" the
 * Richie SDK provides.
 *
 * Before using any of the other methods use one of the [start] methods to initialize the SDK.
 *
 */
object Richie {
    /**
     * The internal factory. This variable will be `null` until the SDK has been started using one
     * of the [start] methods.
     */
    private var factory: SdkFactory? = null

    /**
     * Start the SDK.
     *
     * @param richieAppIdentifier The identifier Richie provided.
     * @param context An instance of Android [Context].
     * @param storageLocation The location where the files should be downloaded to. By default
     *     [StorageOption.INTERNAL] is used.
     */
    fun start(
        richieAppIdentifier: String,
        context: Context,
        storageLocation: StorageOption = StorageOption.INTERNAL
    ) {
        // Only the first call takes effect. Later calls are ignored even with a different context
        // or storage location, and the factory is never reset.
        Richie.factory?.let {
            Log.warn { "The factory has already been started." }
            return
        }

        Richie.factory = SdkFactory(
            richieAppIdentifier = richieAppIdentifier,
            context = context,
            storageLocation = storageLocation
        )
    }

    /**
     * Retrieve the [AdManager]. The [completion] will be called on the main thread. The callback
     * will be called with `null` if the factory has not been started using the [start] methods, or
     * an error occurred during the SDK initialization.
     *
     * @param completion the [AdManager] instance or `null` if the factory has not been started yet
     *     or if it failed to start.
     */
    fun ads(completion: (AdManager?) -> Unit) {
        // Copied to a local so the null check smart-casts, and the coroutine uses the factory
        // checked here even if the property changes later.
        val factory = factory

        if (factory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            // In this branch the completion runs immediately on the calling thread, before ads
            // returns, not on the main thread.
            completion.invoke(null)
            return
        }

        Scopes.main.launchWithOuterScope {
            // Every Throwable from creation is logged as a warning and reported as null. Callers
            // therefore cannot tell a creation failure from an unstarted SDK.
            val result = try {
                factory.adManager()
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }

            completion.invoke(result)
        }
    }

    /**
     * [suspend] version of [ads] that returns the [AdManager], or throws an
     * [IllegalStateException] if the SDK has not been started or no instance was created.
     */
    suspend fun ads(): AdManager {
        // Unlike the callback form, exceptions from the factory propagate to the caller here. Only
        // a null result becomes IllegalStateException.
        return factory?.adManager() ?: error("Call 'start' before calling any other methods.")
    }

    /**
     * Retrieve the [Editions]. The [completion] will be called on the main thread. The callback
     * will be called with `null` if the factory has not been started using the [start] methods, or
     * an error occurred during the SDK initialization.
     *
     * @param tokenProvider a [TokenProvider] instance to get access and update token.
     * @param analyticsListener a analyticsListener optional listener to receive analytics events.
     * @param configuration additional configuration for the connector.
     * @param bookmarksGateway an instance of [BookmarksGateway] for interacting with bookmarks.
     * @param completion a callback to receive the resulting [Editions] or `null` if the
     *     [tokenProvider] is invalid, or there was a failure during the creation.
     */
    fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookmarksGateway: BookmarksGateway? = null,
        completion: (Editions?) -> Unit
    ) {
        // Local copy for the same reason as in ads: smart cast and a stable reference inside the
        // coroutine.
        val factory = factory

        if (factory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            // Called synchronously on the caller's thread, before editions returns.
            completion.invoke(null)
            return
        }

        Scopes.main.launchWithOuterScope {
            val result = try {
                factory.editions(
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    configuration = configuration,
                    bookmarksGateway = bookmarksGateway
                )
            } catch (throwable: Throwable) {
                // Failures are swallowed into a null result rather than rethrown.
                Log.warn(throwable)
                null
            }

            completion.invoke(result)
        }
    }

    /**
     * [suspend] version of [editions] that returns the [Editions], or throws an
     * [IllegalStateException] if the SDK has not been started or no instance was created.
     */
    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookmarksGateway: BookmarksGateway? = null,
    ): Editions {
        // A null factory or a null result from it both end in IllegalStateException. Other
        // exceptions from the factory pass through unchanged.
        return factory?.editions(
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            configuration = configuration,
            bookmarksGateway = bookmarksGateway
        ) ?: error("Call 'start' before calling any other methods.")
    }

    /**
     * Retrieve the [BookLibraryController]. The [completion] will be called on the main thread.
     * The callback will be called with `null` if the factory has not been started using the
     * [start] methods, or an error occurred during the SDK initialization.
     *
     * @param tokenProvider a [TokenProvider] instance to get access and update token.
     * @param analyticsListener a analyticsListener optional listener to receive analytics events.
     * @param configuration additional configuration for the connector.
     * @param bookOpening optional [BookOpening] handler.
     * @param categoryListIconProvider category list icon provider
     * @param bindingOverrideAdapterFactory optional factory to override binding values
     * @param fontProvider optional [DataBindingValueProvider.Fonts] for font providing
     * @param colorProvider optional [DataBindingValueProvider.Colors] for color providing
     * @param completion a callback to receive the [BookLibraryController].
     */
    fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        extraCompositions: Collection<String> = emptyList(),
        completion: (BookLibraryController?) -> Unit
    ) {
        // Local copy so the launched coroutine uses the factory checked below.
        val factory = Richie.factory

        if (factory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion.invoke(null)
            return
        }

        Scopes.main.launchWithOuterScope {
            val result = try {
                // This overload has no analyticsEventListener, which the suspend overload passes
                // in the slot after colorProvider. extraCompositions is therefore passed by name
                // so it does not land in that slot.
                factory.books(
                    tokenProvider,
                    analyticsListener,
                    configuration,
                    bookOpening,
                    categoryListIconProvider,
                    bindingOverrideAdapterFactory,
                    fontProvider,
                    colorProvider,
                    extraCompositions = extraCompositions
                )
            } catch (throwable: Throwable) {
                // Any failure is logged and delivered as a null controller.
                Log.warn(throwable)
                null
            }

            completion.invoke(result)
        }
    }

    /**
     * [suspend] version of [books] that returns the [BookLibraryController], or throws an
     * [IllegalStateException] if the SDK has not been started or no instance was created.
     */
    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        analyticsEventListener: BooksAnalyticsEventListener? = null,
        extraCompositions: Collection<String> = emptyList(),
    ): BookLibraryController {
        // These arguments are positional, so their order must match the factory's books parameters
        // exactly, with analyticsEventListener before extraCompositions.
        return factory?.books(
            tokenProvider,
            analyticsListener,
            configuration,
            bookOpening,
            categoryListIconProvider,
            bindingOverrideAdapterFactory,
            fontProvider,
            colorProvider,
            analyticsEventListener,
            extraCompositions
        ) ?: error("Call 'start' before calling any other methods.")
    }
}
