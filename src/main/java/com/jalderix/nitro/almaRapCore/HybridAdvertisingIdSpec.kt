/*
 * Defines the native-backed contract for advertising ID lookup, where getId and requestPermission
 * both return a promise of IdResult. The constructor creates the C++ instance through initHybrid
 * and registers it with HybridObject. updateNative keeps the stored handle matching the one the
 * native side passes in.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

@Suppress("KotlinJniMissingFunction")
@DoNotStrip
abstract class HybridAdvertisingIdSpec: HybridObject {
  companion object {
    protected const val TAG = "HybridAdvertisingIdSpec"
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
  override fun toString(): String {
    return "[HybridObject AdvertisingId]"
  }

  // Methods
  @DoNotStrip
  @Keep
  abstract fun getId(): Promise<IdResult>

  @DoNotStrip
  @Keep
  abstract fun requestPermission(): Promise<IdResult>

  
}
