/*
 * Defines the native-backed contract for alternative billing, whose only method, getToken, returns
 * a promise of TokenResponse for a subclass to implement. Construction creates the C++ instance
 * through initHybrid and registers it with HybridObject. updateNative stores any new native handle
 * before passing it to the base class.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

@Suppress("KotlinJniMissingFunction")
@DoNotStrip
abstract class HybridAlternativeBillingSpec: HybridObject {
  companion object {
    protected const val TAG = "HybridAlternativeBillingSpec"
  }

  // C++ Metadata
  @DoNotStrip
  private var mHybridData: HybridData

  // Default constructor to initialize the C++ side.
  @Keep
  constructor() {
    // Creates the C++ instance
    mHybridData = initHybrid()
    super.updateNative(mHybridData)
  }

  override fun updateNative(hybridData: HybridData) {
    mHybridData = hybridData
    super.updateNative(hybridData)
  }

  // HybridObject C++ implementation
  @Keep
  private external fun initHybrid(): HybridData
  /**
   * Returns a fixed label for the object type that carries none of the instance's state.
   */
  override fun toString(): String {
    return "[HybridObject AlternativeBilling]"
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun getToken(): Promise<TokenResponse>

  
}
