package com.jalderix.nitro.almaRapCore

import com.jalderix.nitro.NitroModules

/**
 * What nitrogen's generated start-up does: loads the native library (libalmaRapCore) and registers each hybrid
 * object under the name JavaScript creates it by. An Ad is made by its AdGroup, for a placement.
 */
object almaRapCoreOnLoad {
  private var didLoad = false

  @JvmStatic
  @Synchronized
  fun initializeNative() {
    if (didLoad) return
    System.loadLibrary("almaRapCore")
    NitroModules.registerHybridObjectConstructor("AdLoader") { HybridAdLoader() }
    NitroModules.registerHybridObjectConstructor("AdvertisingId") { HybridAdvertisingId() }
    NitroModules.registerHybridObjectConstructor("AdGroup") { HybridAdGroup() }
    NitroModules.registerHybridObjectConstructor("AlternativeBilling") { HybridAlternativeBilling() }
    didLoad = true
  }
}
