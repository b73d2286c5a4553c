/*
 * Builds a WebView, either plain or a NestedScrollWebView, with JavaScript and file access on,
 * zoom off and dark mode applied when the app is in dark mode. The wrapper exposes loading, script
 * evaluation and teardown on that view. Callers register one WebViewWrapper.WebViewClient through
 * configureWebViewClients, which installs platform WebViewClient and WebChromeClient adapters that
 * forward events to it, replacing the placeholder chrome client set in the constructor. Console
 * messages are rewritten with a short source name and line number before they are forwarded. The
 * touch overrides and DoubleTapGestureListener share mDoubleTapListener, so double taps are
 * detected only while a listener is set, and dispose clears it.
 */
package fi.selbenix.common.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.utils.DarkModeKt;

import java.util.Map;

public final class WebViewWrapper {

    /**
     * Receives only the three-argument posts made from JavaScript through
     * configureJavascriptInterface; WebViewJavascriptInterface delivers them on the main thread
     * through its main-looper Handler.
     */
    public interface JavascriptInterface {

        void messageReceived(String message, String param1, String param2);

    }

    /**
     * These callbacks fire only after configureWebViewClients has installed the adapters; before
     * that, the WebView keeps its default client and the placeholder chrome client.
     */
    public interface WebViewClient {

        void onPageStarted(View view, String url);

        void onPageFinished(View view, String url);

        void onProgressChanged(View view, int progress);

        void onConsoleMessage(View view, String message);

        void onReceivedError(View view, int errorCode, String description, String url);

        WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request);

        boolean shouldOverrideUrlLoading(View view, String url);

        void onPageCommitVisible(WebView view, String url);

        void onShowCustomView(WebView webView,
                              android.view.View view,
                              WebChromeClient.CustomViewCallback callback);

        void onHideCustomView(WebView view);

        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback,
                                  WebChromeClient.FileChooserParams fileChooserParams);
    }

    private final WebView mWebView;

    /**
     * While null, touch events skip the gesture detector and DoubleTapGestureListener reports no
     * double tap.
     */
    @Nullable
    private DoubleTapListener mDoubleTapListener;

    /**
     * Used only by postConsoleMessage, to cut everything up to and including this path and a slash
     * from console source ids.
     */
    @Nullable
    private final String mBasePath;


    public WebViewWrapper(Context context, @Nullable String basePath) {
        this(context, basePath, false);
    }

    /**
     * When nested is true, the view is a NestedScrollWebView; otherwise it is a plain WebView.
     * Both get the same double-tap override and the same settings below.
     */
    public WebViewWrapper(Context context, @Nullable String basePath, boolean nested) {
        mBasePath = basePath;

        if (nested) {
            mWebView = new NestedScrollWebView(context) {
                private GestureDetector mGestureDetector;

                {
                    //Detect double tap events.
                    DoubleTapGestureListener doubleTapGestureListener = new DoubleTapGestureListener();
                    // Built in an instance initializer because the anonymous subclass has no
                    // constructor. DoubleTapGestureListener is an inner class, so it reads the
                    // wrapper's current listener on each tap.
                    mGestureDetector = new GestureDetector(context, doubleTapGestureListener);
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    // The event is always passed to super as well, so scrolling and link taps work
                    // whatever the detector decides.
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(ev);
                    }

                    return super.onTouchEvent(ev);
                }
            };
        } else {
            mWebView = new WebView(context) {
                private GestureDetector mGestureDetector;

                {
                    //Detect double tap events.
                    DoubleTapGestureListener doubleTapGestureListener = new DoubleTapGestureListener();
                    mGestureDetector = new GestureDetector(context, doubleTapGestureListener);
                }

                @Override
                public boolean onTouchEvent(MotionEvent ev) {
                    if (mDoubleTapListener != null) {
                        mGestureDetector.onTouchEvent(ev);
                    }

                    return super.onTouchEvent(ev);
                }
            };
        }

        // JavaScript must be enabled for the bridge added by configureJavascriptInterface and for
        // both evaluateJavascript overloads to do anything.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);

        // Dark mode is read from the context once, at construction, so a later theme change does
        // not reach this view.
        configureDarkModeSupport(context);
        configureWebChromeClient();
    }

    public WebView getView() {
        return mWebView;
    }

    /**
     * Sets a default double tap listener to the WebViewWrapper that will be used.
     */
    public void setDoubleTapListener(@NonNull DoubleTapListener doubleTapListener) {
        mDoubleTapListener = doubleTapListener;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        mWebView.loadUrl(url, additionalHttpHeaders);
    }

    public void refresh() {
        mWebView.reload();
    }

    /**
     * Runs the script by loading a javascript: URL, which returns no result; use the callback
     * overload when the value is needed.
     */
    public void evaluateJavascript(String script) {
        mWebView.loadUrl("javascript:" + script);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        mWebView.evaluateJavascript(script, callback);
    }

    /**
     * Detaches both clients and stops the current load, but leaves the WebView alive and its
     * JavaScript interfaces registered; the caller still owns destroying the view.
     */
    public void dispose() {
        mDoubleTapListener = null;
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    private void configureDarkModeSupport(Context context) {
        // Each compat call is guarded by its feature check because WebSettingsCompat throws when
        // the installed WebView lacks that feature. When dark mode is off, nothing is changed.
        if (DarkModeKt.isDarkModeEnabled(context)) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(mWebView.getSettings(),
                    WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), true);
            }
        }
    }

    private void configureWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Can be extended if needed
        });
    }

    /**
     * Adds a javascript interface for this WebView instance
     *
     * @param object the JavaScript interface implementation
     * @param name   the name through which this interface is referred to on the JavaScript side
     */
    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    /**
     * Wraps the caller's interface in a WebViewJavascriptInterface subclass registered under a
     * fixed name, so page scripts call postMessageOnUiThread on that name. Only the three-argument
     * overload is overridden here.
     */
    public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @Override
            protected void messageReceived(String message, String param1, String param2) {
                javascriptInterface.messageReceived(message, param1, param2);
            }
        }, "RichieAndroidJSI");
    }

    /**
     * Calling this again replaces both clients, so only the most recent webViewClient receives
     * events.
     */
    public void configureWebViewClients(final WebViewClient webViewClient) {
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(WebView view,
                                      String url,
                                      Bitmap favicon) {
                webViewClient.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null request returns null, which lets the WebView load the resource itself
                // instead of passing null on.
                if (request == null) {
                    return null;
                }
                return webViewClient.shouldInterceptRequest(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                webViewClient.onPageCommitVisible(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled, so the WebView does not also write
                // it to the system log.
                postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                webViewClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
                // The view argument here is the custom view the page wants shown, such as a
                // fullscreen video; the wrapper's own WebView is passed alongside it.
                webViewClient.onShowCustomView(mWebView, view, callback);
            }

            @Override
            public void onHideCustomView() {
                webViewClient.onHideCustomView(mWebView);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return webViewClient.onShowFileChooser(filePathCallback, fileChooserParams);
            }
        });
    }

    /**
     * Prefixes the console message with its source file and line number and forwards it to the WebViewClient
     */
    private void postConsoleMessage(View view,
                                    String message,
                                    int lineNumber,
                                    String rawSourceId,
                                    WebViewClient webViewClient) {
        String sourceId = "UNKNOWN";
        if (!TextUtils.isEmpty(rawSourceId)) {
            try {
                String[] splitBase;
                if (mBasePath != null) {
                    // split takes a regular expression, so any regex characters in the base path
                    // are treated as a pattern. A bad pattern, or an id made only of slashes,
                    // which splits into an empty array, throws and falls back to the raw id below.
                    splitBase = rawSourceId.split(mBasePath + "/");
                } else {
                    splitBase = rawSourceId.split("/");
                }
                sourceId = splitBase[splitBase.length - 1];
            } catch (Exception e) {
                sourceId = rawSourceId;
            }
        }
        webViewClient.onConsoleMessage(view, "[" + sourceId + ":" + lineNumber + "] " + message);
    }

    private class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Returning true consumes the double tap; with no listener set, false leaves it to the
            // detector's default handling.
            if (mDoubleTapListener != null) {
                mDoubleTapListener.onDoubleTap(event);
                return true;
            }
            return false;
        }
    }
}
