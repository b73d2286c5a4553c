/*
 * Wraps a list of native page configs; empty() returns one with none.
 */
package fi.selbenix.ads

internal data class NativePageConfigs(val configs: List<NativePageConfig>) {
    companion object {
        fun empty(): NativePageConfigs {
            return NativePageConfigs(emptyList())
        }
    }
}
