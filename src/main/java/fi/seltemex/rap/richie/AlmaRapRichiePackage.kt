/*
 * Gives React Native this bridge's native modules: a single AlmaRapRichieModule built on the app's
 * ReactApplicationContext.
 */
package fi.seltemex.rap.richie

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The e-paper bridge's package: the AlmaRapRichie module. */
class AlmaRapRichiePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AlmaRapRichieModule(reactContext))
}
