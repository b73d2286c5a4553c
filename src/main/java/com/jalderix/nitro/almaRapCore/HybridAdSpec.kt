/*
 * Defines the native-backed contract for a single ad. It offers accessors for response info, error
 * message, placement, size and status, plus load, which returns a promise. getAdInfo and getSize
 * may return null. The constructor creates the C++ instance and passes it to HybridObject.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

@Suppress("KotlinJniMissingFunction")
@DoNotStrip
abstract class HybridAdSpec: HybridObject {
  companion object {
    protected const val TAG = "HybridAdSpec"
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

  /**
   * Storing the handle before passing it up keeps mHybridData and the base class pointing at the
   * same native object.
   */
  override fun updateNative(hybridData: HybridData) {
    mHybridData = hybridData
    super.updateNative(hybridData)
  }

  // HybridObject C++ implementation
  @Keep
  private external fun initHybrid(): HybridData
  override fun toString(): String {
    return "[HybridObject Ad]"
  }

  // Properties
  abstract fun getAdInfo(): AdResponseInfo?

  abstract fun getErrorMessage(): String

  abstract fun getPlacement(): AdPlacement

  abstract fun getSize(): Size?

  abstract fun getStatus(): AdStatus

  
  // Methods
  @DoNotStrip
  @Keep
  abstract fun load(): Promise<Unit>

  
}
