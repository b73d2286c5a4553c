/*
 * Forwards error reports and breadcrumbs to one reporter, which is set through configure. Once a
 * reporter is set, later configure calls are ignored. Until then, each call only logs that no
 * reporter is set. A missing context title becomes "Context".
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

object RichieErrorReporting : ErrorReporting {
    private var errorReporter: ErrorReporting? = null

    fun configure(errorReporter: ErrorReporting) {
        if (this.errorReporter != null) {
            Log.info { "Error reporter has been set." }
            return
        }

        this.errorReporter = errorReporter
    }

    override fun sendErrorReport(throwable: Throwable) {
        // The short forms pass a null title and context, so the reporter receives the default
        // title.
        sendErrorReport(throwable, null, null)
    }

    override fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?) {
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }

        errorReporter?.sendErrorReport(throwable, contextTitle ?: "Context", context)
    }

    override fun sendErrorReport(message: String) {
        sendErrorReport(message, null, null)
    }

    override fun sendErrorReport(message: String, contextTitle: String?, context: Any?) {
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }

        errorReporter?.sendErrorReport(message, contextTitle ?: "Context", context)
    }

    override fun addBreadcrumb(message: String) {
        // The breadcrumb is logged at debug level even when no reporter is configured.
        Log.debug { message }

        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }

        errorReporter?.addBreadcrumb(message)
    }
}
