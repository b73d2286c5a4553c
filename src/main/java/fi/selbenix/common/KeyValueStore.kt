package fi.selbenix.common

import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * String values by key, kept in a JSON file: {"key": {"value": "...", "expires": <ms or absent>}}.
 * The file is read on first use; every change is written back on [executor], in order. A value
 * set with a max age reads as null once [clock] has passed it.
 */
class KeyValueStore(
    private val file: File,
    private val executor: Executor,
    private val clock: NormalClock,
) : ReadWriteKeyValueStore {
    private var entries: JSONObject? = null

    @Synchronized
    override fun get(key: String): String? {
        val entry = entries().optJSONObject(key) ?: return null
        if (entry.has("expires") && entry.getLong("expires") <= clock.currentTimeMillis()) {
            return null
        }
        return if (entry.isNull("value")) null else entry.getString("value")
    }

    override fun set(key: String, value: String?) = put(key, value, null)

    override fun set(key: String, value: String?, maxAge: Int) = set(key, value, maxAge.toDouble())

    fun set(key: String, value: String?, maxAgeSeconds: Double) =
        put(key, value, clock.currentTimeMillis() + (maxAgeSeconds * 1000).toLong())

    @Synchronized
    fun clear() {
        entries = JSONObject()
        save()
    }

    @Synchronized
    private fun put(key: String, value: String?, expires: Long?) {
        entries().put(key, JSONObject().put("value", value ?: JSONObject.NULL).apply { expires?.let { put("expires", it) } })
        save()
    }

    private fun entries(): JSONObject = entries ?: (Helpers.loadJsonObject(file) ?: JSONObject()).also { entries = it }

    private fun save() {
        val json = entries().toString()
        executor.execute { Helpers.saveStringToDisk(file, json) }
    }
}
