package fi.selbenix.ads;

/**
 * Receives analytics events to be stored and uploaded.
 */
interface IAnalyticsLogger {
    void addAnalyticsEvent(Event event);
}
