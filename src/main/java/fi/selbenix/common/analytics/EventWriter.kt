package fi.selbenix.common.analytics

/** Takes analytics events somewhere: a listener, a logger, several of them. */
fun interface EventWriter {
    fun write(event: Event)
}
