package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

/** Stands in when the host gives no AnalyticsListener: events are dropped. */
internal class DummyListener : AnalyticsListener {
    override fun onAnalyticsEvent(event: AnalyticsEvent) {}
}
