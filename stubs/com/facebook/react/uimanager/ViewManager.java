// Stand-in for React Native (a host whose runtime is native and can't run on the JVM): the called members only.
package com.facebook.react.uimanager;

import android.view.View;

/** Creates and updates the native views of one JavaScript component, found by its name. */
public abstract class ViewManager<T extends View, C> {
  private boolean recyclingEnabled;

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  protected void addEventEmitters(ThemedReactContext reactContext, T view) {}

  /** What the host does when JavaScript renders the component. */
  public T createView(ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    addEventEmitters(reactContext, view);
    return view;
  }

  public Object updateState(T view, ReactStylesDiffMap props, StateWrapper stateWrapper) { return null; }

  protected void setupViewRecycling() { recyclingEnabled = true; }

  public boolean isViewRecyclingEnabled() { return recyclingEnabled; }

  protected T prepareToRecycleView(ThemedReactContext reactContext, T view) { return view; }
}
