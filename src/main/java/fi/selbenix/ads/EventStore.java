package fi.selbenix.ads;

/**
 * Storage of analytics events in a database.
 */
interface EventStore {
    void execute(AsyncDatabaseRunnable runnable);

    void addEvent(Event event);
}
