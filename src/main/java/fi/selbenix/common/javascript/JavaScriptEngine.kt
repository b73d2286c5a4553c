/*
 * Wraps one QuickJs instance; after close() the reference is null, so evaluate and set return null
 * instead of calling it.
 */
package fi.selbenix.common.javascript

import fi.selbenix.quickjs.QuickJs

class JavaScriptEngine {
    private var engine: QuickJs? = QuickJs.create()

    fun evaluate(script: String) = engine?.evaluate(script)

    fun <T : Any> set(name: String, type: Class<T>, obj: T) =
        engine?.set(name, type, obj)

    fun close() {
        engine?.close()
        engine = null
    }
}
