/*
 * Declares the abstract base for a group of ads. Subclasses expose the ads, take placements, fetch
 * asynchronously and may hold an event callback. Construction creates the native peer through
 * initHybrid and registers it with HybridObject before any subclass initializer runs.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

abstract class HybridAdGroupSpec: HybridObject() {
  @DoNotStrip
  @Keep
  private var mHybridData: HybridData = initHybrid()

  /**
   * Initializers run in declaration order, so mHybridData is already set when it is passed up
   * here.
   */
  init {
    super.updateNative(mHybridData)
  }

  override fun updateNative(hybridData: HybridData) {
    mHybridData = hybridData
    super.updateNative(hybridData)
  }

  // Properties
  @get:DoNotStrip
  @get:Keep
  abstract val ads: Array<HybridAdSpec>

  @get:DoNotStrip
  @get:Keep
  abstract var onEvent: ((event: AdGroupEvent) -> Unit)?

  @get:DoNotStrip
  @get:Keep
  private val onEvent_cxx: Func_void_AdGroupEvent?
  get() {
    return onEvent?.let { Func_void_AdGroupEvent_java(it) }
  }

  @DoNotStrip
  @Keep
  private fun setOnEvent_cxx(value: Func_void_AdGroupEvent?) {
    onEvent = value
  }



  // Methods
  @DoNotStrip
  @Keep
  abstract fun setPlacements(placements: Array<AdPlacement>): Unit
  @DoNotStrip
  @Keep
  abstract fun fetch(): Promise<Unit>

  // Private C++ Setup
  private external fun initHybrid(): HybridData

  // Implement ToString
  override fun toString(): String = "[HybridObject AdGroup]"

  companion object {
    protected const val TAG = "HybridAdGroupSpec"
  }
}
