// Stand-in for the Nitro module system (react-native-nitro-modules, a host whose runtime is native): the called members only.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

/** An object JavaScript holds, whose other half (HybridData) is native. */
abstract class HybridObject {
  /** Takes the native half that the spec's initHybrid() made (nothing here reads it). */
  open fun updateNative(hybridData: HybridData) {}
}
