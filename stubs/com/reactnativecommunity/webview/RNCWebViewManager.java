// Stand-in for react-native-webview (a React Native library): the called members only.
package com.reactnativecommunity.webview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class RNCWebViewManager extends SimpleViewManager<RNCWebViewWrapper> {
  @Override
  public String getName() { return "RNCWebView"; }

  @Override
  protected RNCWebViewWrapper createViewInstance(ThemedReactContext reactContext) {
    return new RNCWebViewWrapper(reactContext, new RNCWebView(reactContext));
  }

  @Override
  protected void addEventEmitters(ThemedReactContext reactContext, RNCWebViewWrapper view) {
    view.getWebView().setWebViewClient(new RNCWebViewClient());
  }
}
