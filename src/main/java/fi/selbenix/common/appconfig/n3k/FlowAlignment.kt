package fi.selbenix.common.appconfig.n3k

/**
 * We define it as an enum with only single possible value.
 */
enum class FlowAlignment {
    /**
     * JSON must read exactly CENTER; Gson yields null otherwise.
     */
    CENTER
}
