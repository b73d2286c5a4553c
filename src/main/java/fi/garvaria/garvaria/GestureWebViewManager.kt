package fi.garvaria.garvaria

import com.facebook.react.module.annotations.ReactModule

/**
 * Registered under this name; the JS side refers to the view by the same string, so changing it
 * breaks the link.
 */
@ReactModule(name = GestureWebViewManager.REACT_CLASS)
class GestureWebViewManager: BaseGestureWebViewManager() {
    companion object {
        const val REACT_CLASS = "GestureWebview"
    }

    private val reactClass = REACT_CLASS
    /**
     * Claims both horizontal and vertical gestures.
     */
    private val interceptionConfig = GestureInterceptionConfig(
        interceptHorizontal = true,
        interceptVertical = true
    )

    override fun getReactClass(): String? = reactClass
    override fun getInterceptionConfig(): GestureInterceptionConfig? = interceptionConfig
}
