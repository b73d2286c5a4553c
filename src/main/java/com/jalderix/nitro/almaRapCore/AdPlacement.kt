/*
 * Carries the settings of one ad placement as an immutable record, built either directly in Kotlin
 * or through the static factory in its private companion. The annotations keep every field and the
 * factory from being removed or renamed by code shrinking.
 */
package com.jalderix.nitro.almaRapCore

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

data class AdPlacement(
  @DoNotStrip
  @Keep
  val id: String,
  @DoNotStrip
  @Keep
  val allowNative: Boolean,
  @DoNotStrip
  @Keep
  val allowVideo: Boolean,
  @DoNotStrip
  @Keep
  val lazyload: Boolean,
  @DoNotStrip
  @Keep
  val autoRefreshInterval: Double,
  @DoNotStrip
  @Keep
  val keywords: Array<Keyword>,
  @DoNotStrip
  @Keep
  val forceCreativeId: String?,
  @DoNotStrip
  @Keep
  val allowedSizes: Array<Size>
) {
  @DoNotStrip
  @Keep
  private companion object {
    /**
     * Nothing in Kotlin calls this, hence the unused suppression; it passes its arguments on in
     * the constructor's order.
     */
    @DoNotStrip
    @Keep
    @Suppress("unused")
    @JvmStatic
    private fun fromCpp(
      id: String,
      allowNative: Boolean,
      allowVideo: Boolean,
      lazyload: Boolean,
      autoRefreshInterval: Double,
      keywords: Array<Keyword>,
      forceCreativeId: String?,
      allowedSizes: Array<Size>
    ): AdPlacement {
      return AdPlacement(id, allowNative, allowVideo, lazyload, autoRefreshInterval, keywords, forceCreativeId, allowedSizes)
    }
  }
}
