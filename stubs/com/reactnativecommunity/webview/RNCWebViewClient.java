// Stand-in for react-native-webview (a React Native library): the called members only.
package com.reactnativecommunity.webview;

import android.webkit.WebViewClient;

public class RNCWebViewClient extends WebViewClient {}
