package com.jalderix.nitro.almaRapCore.views

import android.view.View
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.StateWrapper
import com.facebook.react.uimanager.ThemedReactContext
import com.jalderix.nitro.R
import com.jalderix.nitro.almaRapCore.HybridAdContainerView
import com.jalderix.nitro.views.RecyclableView

/**
 * An Android ViewManager for a [HybridAdContainerView]
 */
@Suppress("KotlinJniMissingFunction")
class HybridAdContainerViewManager: SimpleViewManager<View>() {

  init {
    // If we inherit from [RecyclableView], enable the view recycling
    if (RecyclableView::class.java.isAssignableFrom(HybridAdContainerView::class.java)) {
      super.setupViewRecycling()
    }
  }

  override fun getName(): String {
    // React Native finds this manager by this registered name.
    return "AdContainerView"
  }

  override fun createViewInstance(reactContext: ThemedReactContext): View {
    val hybridView = HybridAdContainerView(reactContext)
    // The tag is the only link back from the Android view to its hybrid wrapper; updateState and
    // prepareToRecycleView look it up here, and updateState throws without it.
    hybridView.view.setTag(R.id.associated_hybrid_view_tag, hybridView)
    return hybridView.view
  }

  override fun updateState(view: View, props: ReactStylesDiffMap, stateWrapper: StateWrapper): Any? {
    val hybridView = view.getTag(R.id.associated_hybrid_view_tag) as? HybridAdContainerView
        ?: throw Error("Couldn't find view $view in local views table!")
    // Props are applied from the state wrapper, between the beforeUpdate and afterUpdate hooks.
    hybridView.beforeUpdate()
    HybridAdContainerViewStateUpdater.updateViewProps(hybridView, stateWrapper)
    hybridView.afterUpdate()
    return super.updateState(view, props, stateWrapper)
  }

  override fun prepareToRecycleView(reactContext: ThemedReactContext, view: View): View? {
    super.prepareToRecycleView(reactContext, view)
    val hybridView = view.getTag(R.id.associated_hybrid_view_tag) as? HybridAdContainerView
    if (hybridView == null) {
      // This view was not yet associated to a Hybrid View Instance
      return null
    }
    // Returning null tells React Native to drop this view instead of reusing it.
    return if (hybridView is RecyclableView) {
      // Change [view] to be ready to be recycled
      hybridView.prepareForRecycle()
      // Return the [View] that will be recycled
      hybridView.view
    } else {
      // This view is not recyclable, don't recycle it.
      null
    }
  }
}
