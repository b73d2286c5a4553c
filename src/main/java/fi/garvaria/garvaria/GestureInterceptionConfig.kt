/*
 * Holds which swipe directions a GestureWebView keeps from its parent views.
 */
package fi.garvaria.garvaria

data class GestureInterceptionConfig(
    val horizontal: Boolean,
    val vertical: Boolean
)
