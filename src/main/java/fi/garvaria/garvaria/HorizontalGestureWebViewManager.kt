/*
 * Registers the HorizontalGestureWebview view manager, sharing the base class but enabling only
 * horizontal interception, with the vertical flag false.
 */
package fi.garvaria.garvaria

import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = HorizontalGestureWebViewManager.REACT_CLASS)
class HorizontalGestureWebViewManager: BaseGestureWebViewManager() {
    companion object {
        const val REACT_CLASS = "HorizontalGestureWebview"
    }

    override val reactClass = REACT_CLASS
    override val interceptionConfig = GestureInterceptionConfig(
        horizontal = true,
        vertical = false
    )
}
