package com.jalderix.nitro.almaRapCore

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.jalderix.nitro.almaRapCore.views.HybridAdContainerViewManager

/** The ad objects' package: the AdContainerView manager; loading it registers the hybrid objects. */
class AlmaRapCorePackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(HybridAdContainerViewManager())

  companion object {
    init {
      almaRapCoreOnLoad.initializeNative()
    }
  }
}
