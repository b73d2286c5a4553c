package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

/** Writes each event to every writer, in the set's order. */
internal class MultiEventWriter(private val writers: MutableSet<EventWriter>) : EventWriter {
    override fun write(event: Event) = writers.forEach { it.write(event) }
}
