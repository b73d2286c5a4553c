// Stand-in for react-native-webview (a React Native library): the called members only.
package com.reactnativecommunity.webview;

import com.facebook.react.uimanager.SimpleViewManager;

/** The base of the app's web view managers, which name their views and make them (the library's own is not registered). */
public abstract class RNCWebViewManager extends SimpleViewManager<RNCWebViewWrapper> {}
