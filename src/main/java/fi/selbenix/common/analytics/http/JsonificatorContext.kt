package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/*
 * Read-only template context over a source map. Dotted keys are resolved through
 * nested maps, and values are wrapped in AnalyticsJsonWrapper / AnalyticsJsonWrapperArray
 * so that templates render them as JSON. Lambdas and booleans are passed through as is,
 * so Mustache can still treat them as lambdas and sections.
 */
class JsonificatorContext(private val sourceContext: Map<String, Any>) : HashMap<String, Any>() {
  /**
   * The size is taken once, when the object is built.
   */
  override val size: Int = sourceContext.size

  /**
   * An exact key match wins over resolving the key as a dotted path.
   */
  override fun get(key: String): Any? {
    val value = sourceContext[key]

    if (value != null) {
      return wrapValue(value)
    }

    val keyParts = key.split(".")
    var parentMap: Map<String, Any>? = sourceContext

    var returnValue: Any? = null

    for (keyPart in keyParts) {
      if (parentMap == null) {
         return null
      }

      returnValue = parentMap[keyPart]

      parentMap = returnValue as? Map<String, Any>
    }

    return wrapValue(returnValue)
  }

  /**
   * For a dotted key to be found, every part but the last must name a nested map. For example,
   * "user.id" needs "user" to be a map that holds "id".
   */
  override fun containsKey(key: String): Boolean {
    if (sourceContext.containsKey(key)) {
      return true
    }

    val keyParts = key.split(".")
    var parentMap = sourceContext
    for ((index, keyPart) in keyParts.withIndex()) {
      if (!parentMap.containsKey(keyPart)) {
        return false
      }

      if (index != keyParts.lastIndex) {
        val nextValue = parentMap[keyPart]
        parentMap = if (nextValue is Map<*, *>) {
          nextValue as Map<String, Any>
        } else {
          return false
        }
      }
    }

    return true
  }

  override fun containsValue(value: Any): Boolean {
    return sourceContext.containsValue(value)
  }

  override fun isEmpty(): Boolean {
    return sourceContext.isEmpty()
  }

  /**
   * Null stays null, so Mustache renders its default value.
   */
  private fun wrapValue(value: Any?): Any? {
    return when (value) {
      null -> null
      is Mustache.Lambda -> value
      is Boolean -> value
      is Iterable<*> -> AnalyticsJsonWrapperArray(value)
      else -> AnalyticsJsonWrapper(value)
    }
  }
}
