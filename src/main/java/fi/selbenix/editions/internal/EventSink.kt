/*
 * Forwards an analytics event to the listener only when its name matches a known AnalyticsEventId,
 * and drops all other events. Null attribute values are removed and the remaining values are
 * converted to strings.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener

internal class EventSink(
  private val analyticsListener: AnalyticsListener,
) : EventWriter {
  
  override fun write(event: Event) {
    val eventId = AnalyticsEventId.entries.find { it.id == event.name } ?: return

    analyticsListener.onAnalyticsEvent(
      AnalyticsEvent(
        name = eventId,
        parameters = event.attributes?.filterValues { it != null }?.mapValues { it.value.toString() } ?: emptyMap(),
        activity = event.activity,
      ),
    )
  }
}
