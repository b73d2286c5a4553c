/*
 * Registers a React Native view manager named GestureWebview whose gesture interception config
 * enables both horizontal and vertical axes.
 */
package fi.garvaria.garvaria

import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = GestureWebViewManager.REACT_CLASS)
class GestureWebViewManager: BaseGestureWebViewManager() {
    companion object {
        const val REACT_CLASS = "GestureWebview"
    }

    override val reactClass = REACT_CLASS
    override val interceptionConfig = GestureInterceptionConfig(
        horizontal = true,
        vertical = true
    )
}
