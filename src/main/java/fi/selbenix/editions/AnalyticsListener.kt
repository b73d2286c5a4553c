package fi.selbenix.editions

/**
 * Receives the reader's analytics events (opened issue, page views, table of contents, links...).
 */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
