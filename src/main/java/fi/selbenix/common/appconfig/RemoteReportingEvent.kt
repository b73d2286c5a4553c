/*
 * Carries a service name, a message and an optional context for a remote report.
 */
package fi.selbenix.common.appconfig

data class RemoteReportingEvent(val service: String, val message: String, val context: Any?)
