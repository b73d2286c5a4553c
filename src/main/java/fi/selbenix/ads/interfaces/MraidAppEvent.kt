/*
 * A sealed set of six event types, so a `when` over MraidAppEvent can cover every case; four carry
 * data, while Close and OpenSignIn are singletons.
 */
package fi.selbenix.ads.interfaces

import org.json.JSONObject

sealed interface MraidAppEvent {
  data class InsertNewsArticleAds(
    val payload: JSONObject,
  ) : MraidAppEvent

  data class PlaceNewsArticleAd(
    val payload: JSONObject,
  ) : MraidAppEvent

  data class SetConsent(
    val consentJson: String,
  ) : MraidAppEvent

  data class SetSwipingEnabled(
    val isSwipingEnabled: Boolean,
  ) : MraidAppEvent

  data object Close : MraidAppEvent

  data object OpenSignIn : MraidAppEvent
}
