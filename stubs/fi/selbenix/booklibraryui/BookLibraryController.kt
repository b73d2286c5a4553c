// Stand-in for the SDK's book library UI (fi.selbenix.booklibraryui, outside this program; nothing in the app opens it): the types and constructors Richie and SdkFactory call.
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.shared.TokenProvider

/** The book library's entry: holds what it was built with. */
class BookLibraryController(
    val context: Context,
    val appId: String,
    val extraCompositions: Collection<String>,
    val adManager: AdManager,
    val tokenProvider: TokenProvider,
    val editionsContext: EditionsBooksContext?,
    val bookOpening: BookOpening?,
    val categoryListIconProvider: CategoryListIconProvider?,
    val bindingOverrideAdapterFactory: BindingOverrideAdapterFactory?,
    val fontProvider: DataBindingValueProvider.Fonts?,
    val colorProvider: DataBindingValueProvider.Colors?,
    val appdataNetworking: AppdataNetworking,
    val analyticsEventListener: BooksAnalyticsEventListener?,
)

interface BookOpening

interface CategoryListIconProvider

interface BindingOverrideAdapterFactory
