package com.jalderix.nitro.almaRapCore

/*
 * What nitrogen generates from the TypeScript specs of the ad objects: the structs, enums and callbacks they pass.
 */

/** A size in dp. */
data class Size(val width: Double, val height: Double)

/** A targeting keyword sent with an ad request. */
data class Keyword(val key: String, val value: String)

enum class AdStatus { IDLE, LOADING, LOADED, ERROR }

/** What the ad server said about the ad it sent. */
data class AdResponseInfo(val creativeId: String, val auctionId: String)

/** An ad's event ("loaded", "failed", "resized") for AdLoader's handler. */
data class AdEvent(val type: String, val placementId: String, val size: Size?)

/** An event of one of a group's ads. */
data class AdGroupEvent(val type: String, val placementId: String)

/** An event of the ad a container shows. */
data class AdContainerEvent(val type: String, val size: Size?)

/** A JavaScript function taking an AdEvent. */
fun interface Func_void_AdEvent : (AdEvent) -> Unit {
  override fun invoke(event: AdEvent)
}

/** A JavaScript function taking an AdGroupEvent. */
fun interface Func_void_AdGroupEvent : (AdGroupEvent) -> Unit {
  override fun invoke(event: AdGroupEvent)
}

/** Hands a Kotlin function to native code as a Func_void_AdGroupEvent. */
class Func_void_AdGroupEvent_java(private val function: (AdGroupEvent) -> Unit) : Func_void_AdGroupEvent {
  override fun invoke(event: AdGroupEvent) = function(event)
}

/** A JavaScript function taking an AdContainerEvent. */
fun interface Func_void_AdContainerEvent : (AdContainerEvent) -> Unit {
  override fun invoke(event: AdContainerEvent)
}

/** Hands a Kotlin function to native code as a Func_void_AdContainerEvent. */
class Func_void_AdContainerEvent_java(private val function: (AdContainerEvent) -> Unit) : Func_void_AdContainerEvent {
  override fun invoke(event: AdContainerEvent) = function(event)
}
