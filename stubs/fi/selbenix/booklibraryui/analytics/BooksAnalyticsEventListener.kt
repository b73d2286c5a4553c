// Stand-in for the SDK's book library UI (fi.selbenix.booklibraryui, outside this program): the types and constructors Richie and SdkFactory call.
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager

interface BooksAnalyticsEventListener

/** The book library's logger of editions events. */
open class EditionsEventLogger(val adManager: AdManager)
