package fi.selbenix.common.utils

/** Where the SDK sends error reports and breadcrumbs (the app's crash reporting). */
interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)

    fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, contextTitle: String?, context: Any?)

    fun addBreadcrumb(message: String)
}
