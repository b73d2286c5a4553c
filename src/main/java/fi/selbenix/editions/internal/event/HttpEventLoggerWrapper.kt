package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpEventLogger

/** Hands the reader's events to the appconfig's HTTP analytics logger. */
internal class HttpEventLoggerWrapper(private val logger: HttpEventLogger) : EventWriter {
    override fun write(event: Event) = logger.onEvent(event)
}
