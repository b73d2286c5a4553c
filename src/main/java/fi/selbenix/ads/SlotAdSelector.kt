/*
 * Drives slot ad selection by running supplied JavaScript in an embedded engine and calling
 * methods on the selector instance that script creates. The constructor makes the engine, exposes
 * global parameters to the script through a "window" bridge object, evaluates the script, and
 * stores adSelector.getInstance() as the JS variable as, which every later call uses. String
 * arguments are escaped with JSONObject.quote before being spliced into JS source. Failures are
 * logged and swallowed. If the engine could not be created or release() has run, the engine is
 * null, so calls either do nothing or return null.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * Class that implements the [ISlotAdSelector] interface using JavaScript.
 */
class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) :
    ISlotAdSelector {
    /**
     * Null when creation failed or after release(); calls reach the engine through ?. and skip it
     * in that case.
     */
    private var jsEngine: JavaScriptEngine? = null

    init {
        // Create a JavaScript engine that can contain and evaluate the JS code for ad selection.
        try {
            jsEngine = JavaScriptEngine()
        } catch (err: Error) {
            // Only Error subclasses thrown while creating the engine are caught here, leaving the
            // selector inert rather than failing construction.
            Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
            Log.error(err)
        }

        // Bridge the ad selector Java interface with global params
        val javaInterface = object : AdSelectorJavaInterface {
            override fun richieGlobalParams(key: String?): String? {
                return if (key != null) {
                    globalParameters[key]
                } else null
            }

            // A maxAge above zero stores the value with that age through the store's
            // three-argument set. Zero or a negative value such as -1 stores it without an age. A
            // null key is ignored.
            override fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int) {
                if (key != null) {
                    if (maxAge > 0) {
                        globalParameters[key, value] = maxAge
                    } else {
                        globalParameters[key] = value
                    }
                }
            }
        }

        // Set up the JS interface and instantiate an ad selector object.
        jsEngine?.set("window", AdSelectorJavaInterface::class.java, javaInterface)
        // The bridge is set before the script runs, and the script must define adSelector before
        // getInstance() is called on the next line.
        jsEngine?.evaluate(adSelectorJavascript)
        jsEngine?.evaluate("var as = adSelector.getInstance()")
    }

    override fun release() {
        if (jsEngine != null) {
            jsEngine?.close()
            // Nulling the engine turns later calls into no-ops or null results instead of touching
            // a closed engine.
            jsEngine = null
        }
    }

    override fun setState(state: String) {
        try {
            jsEngine?.evaluate("as.setState(" + JSONObject.quote(state) + ")")
        } catch (err: Exception) {
            Log.error(err)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            jsEngine?.evaluate("as.enableAd(" + JSONObject.quote(identifier) + ")")
        } catch (err: Exception) {
            Log.error(err)
        }
    }

    override val adList: List<SlotAdInfo>?
        get() {
            try {
                // If the engine is null, casting null to String throws, the catch below handles
                // it, and null is returned.
                val resultJson = jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String
                val result = JSONArray(resultJson)
                val adList: MutableList<SlotAdInfo> = ArrayList()
                for (i in 0 until result.length()) {
                    val obj = result.getJSONObject(i)
                    // A missing id or url, or a malformed url, throws and makes the whole list
                    // null rather than skipping that entry; a missing byteSize becomes 0 through
                    // optLong.
                    val id = obj.getString("id")
                    val urlString = obj.getString("url")
                    val url = URL(urlString)
                    val byteSize = obj.optLong("byteSize")
                    adList.add(SlotAdInfo(id, url, byteSize))
                }
                return adList
            } catch (err: Exception) {
                Log.error(err)
            }
            return null
        }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        if (jsEngine == null) {
            return null
        }
        // For slot "top" this yields {"slotName":"top"}, spliced in as a JS object literal; the
        // result is the JSON.stringify text of the chosen ad.
        val slotRequestJson = JSONObject().put("slotName", slot).toString()
        try {
            return jsEngine?.evaluate("JSON.stringify(as.getAd($slotRequestJson))") as String?
        } catch (err: Exception) {
            Log.error(err)
        }
        return null
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            jsEngine?.evaluate(
                "as.didShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")"
            )
        } catch (err: Exception) {
            Log.error(err)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            jsEngine?.evaluate(
                "as.didNotShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")"
            )
        } catch (err: Exception) {
            Log.error(err)
        }
    }

    override fun getState(): String? {
        return try {
            // A null engine makes this cast throw, and the catch turns that into a null result.
            jsEngine?.evaluate("as.getState()") as String
        } catch (err: Exception) {
            Log.error(err)
            null
        }
    }

    /**
     * Methods the script reaches through the window object to read and write global parameters.
     */
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?
        fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int)
    }
}
