package com.jalderix.nitro.almaRapCore.views

import com.facebook.react.uimanager.StateWrapper
import com.jalderix.nitro.almaRapCore.HybridAdContainerViewSpec

/** What nitrogen generates for the AdContainerView: its props are applied by native code (libalmaRapCore). */
object HybridAdContainerViewStateUpdater {
  @JvmStatic
  external fun updateViewProps(view: HybridAdContainerViewSpec, state: StateWrapper)
}
