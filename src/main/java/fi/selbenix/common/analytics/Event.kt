/*
 * Models a named analytics event with an optional Activity and attributes added after creation.
 * The private constructor means the create factories are the only way to build one, and
 * withAttribute returns the same instance so calls can be chained.
 */
package fi.selbenix.common.analytics

import android.app.Activity

class Event private constructor(
        val name: String,
        val activity: Activity?
) {

    var attributes: MutableMap<String, Any?>? = null

    override fun toString(): String {
        return "Event{" +
                "name='" + name + '\''.toString() +
                ", attributes=" + attributes +
                '}'.toString()
    }

    fun setAttribute(key: String, value: Any?) {
        // The map is created lazily, so attributes stays null until the first attribute is set.
        if (attributes == null) {
            attributes = hashMapOf()
        }

        attributes!![key] = value
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }

    companion object {
        @JvmStatic
        fun create(name: String): Event {
            return Event(name, null)
        }

        @JvmStatic
        fun create(name: String, activity: Activity?): Event {
            return Event(name, activity)
        }
    }
}
