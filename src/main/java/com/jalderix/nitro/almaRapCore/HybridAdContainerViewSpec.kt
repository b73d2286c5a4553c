/*
 * Declares the abstract base for the ad container view, which subclasses fill with an ad object
 * and an optional event callback. A native peer is created during construction and handed to
 * HybridView. For native code, the callback is wrapped when read and stored unchanged when
 * written.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.views.HybridView

abstract class HybridAdContainerViewSpec: HybridView() {
  @DoNotStrip
  @Keep
  private var mHybridData: HybridData = initHybrid()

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
  @set:DoNotStrip
  @set:Keep
  abstract var ad: HybridAdSpec

  @get:DoNotStrip
  @get:Keep
  abstract var onEvent: ((event: AdContainerEvent) -> Unit)?

  @get:DoNotStrip
  @get:Keep
  private val onEvent_cxx: Func_void_AdContainerEvent?
  get() {
    // Builds a new wrapper on every read and yields null when no callback is set.
    return onEvent?.let { Func_void_AdContainerEvent_java(it) }
  }

  @DoNotStrip
  @Keep
  private fun setOnEvent_cxx(value: Func_void_AdContainerEvent?) {
    onEvent = value
  }



  // Methods

  // Private C++ Setup
  private external fun initHybrid(): HybridData

  // Implement ToString
  override fun toString(): String = "[HybridObject AdContainerView]"

  companion object {
    protected const val TAG = "HybridAdContainerViewSpec"
  }
}
