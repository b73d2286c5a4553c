// Stand-in for react-native-webview (a React Native library): the called members only.
package com.reactnativecommunity.webview;

import android.content.Context;
import android.widget.FrameLayout;

/** Holds the web view that JavaScript's WebView component shows. */
public class RNCWebViewWrapper extends FrameLayout {
  private final RNCWebView webView;

  public RNCWebViewWrapper(Context context, RNCWebView webView) {
    super(context);
    this.webView = webView;
    addView(webView);
  }

  public RNCWebView getWebView() { return webView; }
}
