/*
 * Hosts an ad page in a WebView and links it to native code. Messages from the page's JavaScript
 * interface go first to the event processor and then to the listener. Going the other way,
 * visibility changes and load completion are sent into the page as richie.sdk JavaScript calls.
 * The wrapper registers itself with the processor as callback handler, URL interceptor and
 * app-event sink, so processor output comes back as JavaScript evaluations or listener calls. Link
 * navigation is routed by URL scheme to system intents or to the listener. A didAppear that
 * arrives before the page has finished loading is held in a pending flag and replayed from
 * onPageFinished.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.webview.WebViewWrapper;
import fi.selbenix.common.webview.WebViewWrapperFactory;

public final class MraidWebViewWrapper implements RichieMraidEventProcessor.CallbackHandler, RichieMraidEventProcessor.UrlInterceptor,
    RichieMraidEventProcessor.AppEvents {
    private final RichieMraidEventProcessor mEventProcessor;
    private final WebViewWrapper mWebViewWrapper;
    private final Context mContext;
    private final Ad mAd;

    private Listener mListener;
    /**
     * Only read by load(); setUrl must be called first, or load just logs a warning and does
     * nothing.
     */
    private String mUrl;
    /**
     * Set when didAppear comes before the page has loaded, consumed in onPageFinished, and cleared
     * by didDisappear so that hiding before load cancels it.
     */
    private boolean mPendingDidAppearEvent = false;
    /**
     * False from onPageStarted until onPageFinished; while false, visibility events are not sent
     * to the page.
     */
    private boolean mWebViewLoaded;
    /**
     * Makes didAppear and didDisappear idempotent: each transition sends its JavaScript call once,
     * and repeated calls in the same state do nothing.
     */
    private boolean mVisible;
    /**
     * Cache for the capability list, built on the first page finish and reused for later loads.
     */
    private String mMraidDeviceCapabilities;

    /**
     * Registers itself with the processor before the web view exists. The base URL is the parent
     * of the ad's local index, or null with no ad. configureWebView runs last because it needs
     * mWebViewWrapper.
     */
    MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, Ad ad, boolean useLegacyWebView) {
        mContext = context;
        mEventProcessor = eventProcessor;
        mEventProcessor.setCallbackHandler(this);
        mEventProcessor.setUrlInterceptor(this);
        mEventProcessor.setAppEvents(this);

        final String baseUrl = (null != ad)? ad.getLocalIndex().getParent(): null;

        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, baseUrl, useLegacyWebView);
        mAd = ad;

        configureWebView();
    }

    /**
     * No ad, so getAdIdentifier yields "" and the base URL is null; uses the non-legacy web view
     * and installs no toast presenter.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore theKeyValueStore, IUrlDownloadQueue theUrlDownloadQueue) {
        this(context, new RichieMraidEventProcessor(null, theKeyValueStore, new MraidNativeRequest(theUrlDownloadQueue)), null, false);
    }

    /**
     * Same as the three-argument form, but lets the caller pick the legacy web view and also gives
     * the processor a toast presenter.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore theKeyValueStore, IUrlDownloadQueue theUrlDownloadQueue,
        boolean useLegacyWebView) {
        this(context, new RichieMraidEventProcessor(null, theKeyValueStore, new MraidNativeRequest(theUrlDownloadQueue)), null,
            useLegacyWebView);

        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    /**
     * Before load, only the pending flag is set and mVisible stays false, so the replay from
     * onPageFinished gets past the first check.
     */
    public void didAppear() {
        if (mVisible) return;

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }

        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    /**
     * Clears the pending flag before the visibility check, so a hide before load always cancels a
     * deferred appear. If the page restarted loading after appearing, this returns with mVisible
     * still true and sends nothing.
     */
    public void didDisappear() {
        mPendingDidAppearEvent = false;

        if (!mVisible) return;

        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }

        evaluateAdWasDismissed();
        mVisible = false;
    }

    public void load() {
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }

        mWebViewWrapper.loadUrl(mUrl);
    }

    public void evaluateJavascript(String theJs) {
        mWebViewWrapper.evaluateJavascript(theJs);
    }

    public void evaluateJavascript(String theJs, android.webkit.ValueCallback<String> callback) {
        mWebViewWrapper.evaluateJavascript(theJs, callback);
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void dispose() {
        mListener = null;

        mWebViewWrapper.dispose();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        mWebViewWrapper.setDoubleTapListener(listener);
    }

    /**
     * Processor replies for the page are run as JavaScript in this same web view.
     */
    @Override public void onCallback(String javascript) {
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    private void evaluateAdBecameVisible() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        mWebViewWrapper.evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    /**
     * Builds a comma-separated list of quoted names that is pasted into a JavaScript array
     * literal. Example: a device with telephony, a calendar insert handler and hardware
     * acceleration gives 'storePicture','sms','tel','calendar','inlineVideo'; the minimum is
     * 'storePicture'. Hardware acceleration is read from the view only on that first call.
     */
    private String getMraidDeviceCapabilities() {
        if (null != mMraidDeviceCapabilities) return mMraidDeviceCapabilities;

        String mraidCapabilities =
            (null != mContext.getPackageManager() && mContext.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY))? "'storePicture','sms','tel'" : "'storePicture'";

        // Calendar support means some activity resolves an insert intent on the calendar events
        // URI.
        Intent queryIntent = new Intent(Intent.ACTION_INSERT);
        queryIntent.setData(CalendarContract.Events.CONTENT_URI);

        if (Helpers.isIntentAvailable(mContext, queryIntent)) {
            mraidCapabilities += ",'calendar'";
        }

        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            mraidCapabilities += ",'inlineVideo'";
        }

        mMraidDeviceCapabilities = mraidCapabilities;

        return mraidCapabilities;
    }

    private void configureWebView() {
        configureJavascriptInterface();

        configureWebViewClient();
    }

    /**
     * An empty string stands for "no ad" when passing the identifier to the processor.
     */
    private String getAdIdentifier() {
        return (mAd != null)? mAd.getIdentifier(): "";
    }

    private void configureJavascriptInterface() {
        // The processor handles each message first, with the ad identifier and context; the
        // listener then gets the raw action and data.
        mWebViewWrapper.configureJavascriptInterface((action, data, callbackId) -> {
            // Process event
            mEventProcessor.handleEventMessage(action, data, callbackId, getAdIdentifier(), mContext);

            if (null != mListener) {
                mListener.onEventReceived(action, data);
            }
        });
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient theWebViewClient = new WebViewWrapper.WebViewClient() {
            @Override
            public void onPageStarted(View view, String url) {
                // Resetting here means visibility events during a navigation are deferred or
                // skipped until the next finish.
                mWebViewLoaded = false;
            }

            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // If the listener asks to skip, returning false lets the WebView load the URL
                // itself, bypassing all scheme routing below.
                if (mListener != null) {
                    if (mListener.skipOverrideUrlLoading(view, url)) {
                        return false;
                    }
                }

                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                Log.error("Error code: " + errorCode + ", description: '" + description + "', failingUrl: " + failingUrl);

                if (null != mListener) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);

                if (null != mListener) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onPageCommitVisible(WebView webView, String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(webView, url);
                }
            }

            @Override
            public void onProgressChanged(View view, int progress) {
                if (mListener != null) {
                    mListener.onProgressChanged((WebView) view, progress);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, request);
                }

                // Null lets the WebView fetch the resource normally.
                return null;
            }

            @Override
            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, customView, callback);
                }
            }

            @Override
            public void onHideCustomView(WebView view) {
                if (mListener != null) {
                    mListener.onHideCustomView(view);
                }
            }

            @Override
            public boolean onShowFileChooser(android.webkit.ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (mListener != null) {
                    return mListener.onShowFileChooser(filePathCallback, fileChooserParams);
                }

                // False with no listener: no file chooser is shown.
                return false;
            }
        };

        mWebViewWrapper.configureWebViewClients(theWebViewClient);
    }

    /**
     * Sends adWasLoaded only on the first finish after a start. A file: URL forces that path even
     * if the flag is already true. The listener is notified on every finish.
     */
    private void onPageFinished(String url) {
        Log.debug(url);

        boolean localFileLoaded = false;

        if (url.startsWith("file:")) {
            mWebViewLoaded = false;
            localFileLoaded = true;
        }

        // Local file pages are always treated as a fresh load.
        if (!mWebViewLoaded) {
            String mraidCapabilities = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + mraidCapabilities);

            // Must be set before the replay, or didAppear would just mark itself pending again. As
            // a result, the page gets adBecameVisible before adWasLoaded.
            mWebViewLoaded = true;

            if (mPendingDidAppearEvent) {
                didAppear();
            }

            // Example: with no telephony, calendar or acceleration this evaluates
            // richie.sdk.adWasLoaded({supports:['storePicture']}).
            mWebViewWrapper.evaluateJavascript("richie.sdk.adWasLoaded({supports:[" + mraidCapabilities + "]})");
        }

        if (null != mListener) {
            mListener.onWebViewLoaded(localFileLoaded);
        }
    }

    /**
     * The order of checks matters. Modal-browser URLs come first and are opened through the
     * processor. mailto, tel, voicemail and sms go to system handlers before the listener can
     * claim a URL. The listener's claim is checked before http(s) links are opened externally.
     * Returns true when handled and false otherwise, so the WebView loads, for example, file: URLs
     * itself.
     */
    private boolean shouldOverrideUrlLoading(View view, String url) {
        final String kRichieModalBrowserScheme = parseRichieModalBrowserScheme(url);

        if (kRichieModalBrowserScheme != null) {
            if (mListener != null) {
                // The listener sees the rewritten http(s) URL, not the custom scheme.
                mListener.onLinkClicked(kRichieModalBrowserScheme);
            }

            mEventProcessor.postMraidOpenUrl(kRichieModalBrowserScheme, getAdIdentifier(), mContext);

            return true;
        } else if (url.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());

            return true;
        } else if (url.startsWith("tel:") || url.startsWith("voicemail:")) {
            MraidSystemEvents.openPhoneDialer(url, view.getContext());

            return true;
        } else if (url.startsWith("sms:")) {
            MraidSystemEvents.openUrl(url, null, view.getContext());

            return true;
        } else if (null != mListener && mListener.contentInterceptedByClient(url)) {
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            if (null != mListener) {
                mListener.onLinkClicked(url);
            }

            MraidSystemEvents.openUrl(url, null, view.getContext());

            return true;
        }

        return false;
    }

    private static String parseRichieModalBrowserScheme(String url) {
        String scheme = null;
        String pathReplacement = null;

        if (url.startsWith("richie-modal-browser-https://")) {
            scheme = "https";
            pathReplacement = "richie-modal-browser-https://";
        } else if (url.startsWith("richie-modal-browser-http://")) {
            scheme = "http";
            pathReplacement = "richie-modal-browser-http://";
        } else if (url.startsWith("richie-modal-browser://")) {
            scheme = "http";
            pathReplacement = "richie-modal-browser://";
        }

        if (pathReplacement != null) {
            // String.replace removes every occurrence of the prefix text, not only the leading
            // one.
            final String modifiedPath = url.replace(pathReplacement, "");

            return scheme + "://" + modifiedPath;
        }

        return null;
    }

    /**
     * The processor asks this before opening a URL; it uses the same client-interception test as
     * link routing.
     */
    @Override public boolean shouldSkipOpeningUrl(String url) {
        return null != mListener && mListener.contentInterceptedByClient(url);
    }

    @Override public void onMraidAppEvent(MraidAppEvent event) {
        if (null != mListener) {
            // Dropped when no listener is set.
            mListener.onMraidAppEvent(event);
        }
    }

    /**
     * Callbacks for page and navigation events. The boolean and response returns of
     * contentInterceptedByClient, skipOverrideUrlLoading, shouldInterceptRequest and
     * onShowFileChooser steer WebView behaviour.
     */
    public interface Listener {
        void onWebViewLoaded(boolean isFileUrl);

        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        void onEventReceived(String action, String params);

        void onLinkClicked(String url);

        void onConsoleMessage(String message);

        void onProgressChanged(WebView view, int progress);

        void onPageCommitVisible(WebView webView, String url);

        boolean contentInterceptedByClient(String url);

        WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request);

        boolean skipOverrideUrlLoading(View view, String url);

        boolean onShowFileChooser(android.webkit.ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams);

        void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView(WebView view);

        void onMraidAppEvent(MraidAppEvent event);
    }
}
