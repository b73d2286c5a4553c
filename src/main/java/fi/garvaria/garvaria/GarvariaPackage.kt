/*
 * Hands React Native the app's two gesture web view managers.
 */
package fi.garvaria.garvaria

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** The app's own native views for JavaScript. */
class GarvariaPackage : ReactPackage {
    /**
     * Each call makes new manager instances, and the package itself holds no state.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(GestureWebViewManager(), HorizontalGestureWebViewManager())
}
