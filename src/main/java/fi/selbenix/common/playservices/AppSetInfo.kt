package fi.selbenix.common.playservices

/** The app set id and its scope (AppSetIdInfo.SCOPE_APP or SCOPE_DEVELOPER); empty when unknown. */
data class AppSetInfo(val id: String, val scope: Int) {
    companion object {
        fun empty() = AppSetInfo("", 0)
    }
}
