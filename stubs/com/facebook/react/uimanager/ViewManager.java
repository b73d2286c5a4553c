// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.uimanager;

import android.view.View;
import java.util.ArrayDeque;

/** Creates and updates the native views of one JavaScript component, found by its name. */
public abstract class ViewManager<T extends View, C> {
  private ArrayDeque<T> recycledViews;

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  protected void addEventEmitters(ThemedReactContext reactContext, T view) {}

  /** What the host does when JavaScript renders the component: a recycled view if there is one, else a new one. */
  public T createView(ThemedReactContext reactContext) {
    if (recycledViews != null && !recycledViews.isEmpty()) return recycledViews.pop();
    T view = createViewInstance(reactContext);
    addEventEmitters(reactContext, view);
    return view;
  }

  /** What the host does when JavaScript removes the component: with recycling on, the view is kept for reuse. */
  public void onDropViewInstance(T view) {
    if (recycledViews == null) return;
    T recyclable = prepareToRecycleView((ThemedReactContext) view.getContext(), view);
    if (recyclable != null) recycledViews.push(recyclable);
  }

  public Object updateState(T view, ReactStylesDiffMap props, StateWrapper stateWrapper) { return null; }

  protected void setupViewRecycling() { recycledViews = new ArrayDeque<>(); }

  protected T prepareToRecycleView(ThemedReactContext reactContext, T view) { return view; }
}
