/*
 * Android view that shows one ad, either as a native view built from a JSON config in the ad's
 * directory or as an MRAID web view, and reports how long it was visible. configure stores the ad,
 * creates lifecycle helpers and starts loadAdView, which reads the config and then picks the
 * native or MRAID path to create the single content view. didAppear and didDisappear track
 * visibility and the impression start time; didDisappear, detaching and moving to the background
 * post an impression event through the event processor, or an error event when loading failed.
 * Registered callbacks run on appear, on disappear, and on dispose if the view was never shown.
 * The view is single-use: a second configure is rejected, and after dispose the public entry
 * points only log.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;
import fi.selbenix.common.webview.WebViewWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad view, used to display ads. It can be created in code and added to your
 * View hierarchy, or it can be created in an xml layout.
 *
 * Must be configured, using {@link #configure(Ad, Listener)} or {@link #configure(SlotAdFlight, Listener)} method,
 * before it is positioned on screen.
 */
public final class AdView extends LinearLayout {

    /**
     * Read from the ad's own directory; its presence and validity decide between a native and an
     * MRAID ad.
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    /**
     * Highest supported featureLevel; a config with featureLevel 0 or, for example, 3 is rejected
     * and the ad falls back to MRAID.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 2;

    /**
     * Interface definition of callback functions that will be called
     * asynchronously upon successful loads for ad views.
     */
    public interface Listener {

        /**
         * Called when an ad has finished loading.
         * @param ad The ad which was loaded.
         */
        void onAdLoaded(Ad ad);
    }

    /**
     * Run in the order added each time didAppear succeeds; all three lists are cleared on dispose.
     */
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();

    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();

    /**
     * Run only on dispose, and only if didAppear never succeeded.
     */
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();

    private AdManagerInternal mAdManager;

    private Ad mAd;

    private Listener mListener;

    private View mContentView;

    /**
     * We shouldn't be reusing ad view, so if dispose is called this is set to true and all operations are no op.
     */
    private boolean mDisposed;

    /**
     * Set to true once the ad content has loaded. Prevents posting an impression before that.
     */
    private boolean mAdViewLoaded;

    /**
     * If the loading of an ad fails.
     */
    private boolean mAdViewLoadFailed;

    /**
     * True between a successful didAppear and the next didDisappear or detach; it stops an
     * impression being posted twice for one visible period.
     */
    private boolean mAdViewVisible;

    /**
     * Never reset once set, so the not-appear callbacks are skipped even if the view later
     * disappears.
     */
    private boolean mAdViewShown;

    /**
     * Set when moving to the background hid a visible view, so returning to the foreground can
     * show it again.
     */
    private boolean mAdViewVisibleButInBackground;

    private MraidWebViewWrapper mMraidWebViewWrapper;

    private RichieMraidEventProcessor mEventProcessor;

    /**
     * Set on every successful didAppear and never cleared, so each impression measures from the
     * latest appearance.
     */
    private Date mAdImpressionStart;

    private ActivityLifecycleNotifier mActivityLifecycleNotifier;

    private ApplicationLifecycle mApplicationLifecycle;

    /**
     * Read only when a native view is constructed, so changing it after loading does not affect an
     * existing native view.
     */
    private boolean mIsTouchInterceptionEnabled;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void addViewDidAppearCallback(Runnable callback) {
        mViewDidAppearCallbacks.add(callback);
    }

    void addViewDidDisappearCallback(Runnable callback) {
        mViewDidDisappearCallbacks.add(callback);
    }

    void addViewDidNotAppearCallback(Runnable callback) {
        mViewDidNotAppearCallbacks.add(callback);
    }

    /**
     * Checks if the AdView instance is intercepting touch events on webview.
     */
    public boolean isTouchInterceptionEnabled() {
        return mIsTouchInterceptionEnabled;
    }

    /**
     * Sets whether the AdView instance is intercepting touch events on webview.
     */
    public void setTouchInterceptionEnabled(boolean touchInterceptionEnabled) {
        mIsTouchInterceptionEnabled = touchInterceptionEnabled;
    }

    /**
     * Configure the AdView with an ad.
     * @param ad The ad to load for the AdView.
     * @param listener The listener for listening to the AdView's events, such as the view being
     *                 fully loaded so that it can be added to view hierarchy.
     */
    public void configure(Ad ad, final Listener listener) {
        configureAdView(ad, listener);
    }

    /**
     * Configure the AdView with a slot ad flight.
     * @param slotAdFlight The flight to load for the AdView.
     * @param listener The listener for listening to the AdView's events, such as the view being
     *                 fully loaded so that it can be added to view hierarchy.
     */
    public void configure(SlotAdFlight slotAdFlight, Listener listener) {
        // configureAdView may return without setting the manager, for example on a disposed view,
        // which the assertion reports before registration.
        configureAdView(slotAdFlight.getAd(), listener);
        Assertions.assertTrue(mAdManager != null);
        mAdManager.registerAdViewWithSlotAd(this, slotAdFlight);
    }

    void configureAdView(Ad ad, final Listener listener) {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        // Both helpers are null unless the context is an Activity.
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());

        // The manager, ad and listener must be set before loadAdView, because its completion step
        // reads mListener and mAd.
        mAdManager = AdManager.getInstance();
        mAd = ad;
        mListener = listener;
        mEventProcessor = mAdManager.getEventProcessor();

        // Load either native ad or MRAID ad.
        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    public void didAppear() {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        Log.debug("id: " + mAd.getIdentifier());

        // The wrapper and native view exist only after loading completes; an earlier appearance is
        // passed on to the wrapper from onWebViewLoaded.
        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        if (mContentView instanceof INativeView) {
            ((INativeView) mContentView).didAppear();
        }

        // Restarts the impression clock; the duration posted later is measured from here.
        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        // Keep track if ad was ever shown, checked on dispose.
        mAdViewShown = true;

        // Callback listeners.
        for (Runnable callback : mViewDidAppearCallbacks) {
            callback.run();
        }
    }

    public void didDisappear() {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (!mAdViewVisible) {
            Log.verbose("Ad view is not visible.");
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        Log.debug("id: " + mAd.getIdentifier());

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }

        // The impression is posted before the visible flag is cleared; postImpression may still
        // skip it if the ad never loaded.
        postImpression(mAd.getIdentifier());
        mAdViewVisible = false;

        // Callback listeners.
        for (Runnable callback : mViewDidDisappearCallbacks) {
            callback.run();
        }
    }

    /**
     * Before the view has been configured, dispose logs an error and returns without marking the
     * view disposed.
     */
    public void dispose() {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }

        if (mAd == null && mMraidWebViewWrapper == null && mContentView == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mAd != null) {
            Log.debug("id: " + mAd.getIdentifier());
        } else {
            Log.error("AdView has not been configured.");
        }

        // Only views that were never shown run the not-appear callbacks.
        if (!mAdViewShown) {
            for (Runnable callback : mViewDidNotAppearCallbacks) {
                callback.run();
            }
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }

        // Only a native content view is disposed and cleared here; for an MRAID ad mContentView
        // still references the web view after its wrapper is disposed.
        if (mContentView instanceof INativeView) {
            ((INativeView) mContentView).dispose();
            mContentView = null;
        }

        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }

        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        // Release the references to event processor and possibly the owner activity (owner of e.g. mListener).
        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;
        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();

        // Set last, so a failure earlier in dispose leaves the view not marked disposed.
        mDisposed = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mDisposed) {
            return;
        }

        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (!mAdViewVisible) {
            return;
        }

        postImpression(mAd.getIdentifier());
        mAdViewVisible = false;
    }

    /**
     * Disposes the view if its owning Activity is destroyed first, so references held by the view
     * are released.
     */
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context) {
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return new ActivityLifecycleNotifier(activity) {

                @Override
                void onActivityDestroyed() {
                    if (AdView.this.mDisposed) {
                        return;
                    }
                    Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                    AdView.this.dispose();
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Moving to the background while visible ends the impression through didDisappear; returning
     * to the foreground calls didAppear and starts a new one. The flag is cleared on every
     * foreground event.
     */
    private ApplicationLifecycle createApplicationLifecycle(Context context) {
        if (context instanceof Activity) {
            return new ApplicationLifecycle(new ApplicationLifecycle.Callbacks() {
                @Override
                public void onAppToForeground() {
                    if (mAdViewVisibleButInBackground) {
                        didAppear();
                    }
                    mAdViewVisibleButInBackground = false;
                }

                @Override
                public void onAppToBackground() {
                    if (mAdViewVisible) {
                        didDisappear();
                        mAdViewVisibleButInBackground = true;
                    }
                }
            });
        } else {
            return null;
        }
    }

    private void loadAdView(final AdManagerInternal adManager, final Ad ad,
                            final RichieMraidEventProcessor eventProcessor) {
        // Both steps check mDisposed, so disposing the view between reading the config and
        // handling it abandons the load.
        LegacyAsyncTask.asyncTask(() -> {
            if (!mDisposed) {
                Log.verbose("Loading native ad config from disk.");
                return loadNativeAdConfig(ad);
            }
            return null;
        }, adConfig -> {
            if (mDisposed) {
                return null;
            }

            // 1 = single page native ad, 2 = multipage native ad, 3 = MRAID ad.
            int adType = 3;

            // A missing config falls back to MRAID silently, while a config that exists but fails
            // validation logs an error first.
            if (adConfig == null || !isNativeAdConfigValid(adConfig)) {
                if (adConfig != null) {
                    Log.error("Native ad expected but could not load config! Falling back to MRAID ad.");
                }
            } else {
                // With layers [{"type":"multipage"}] this gives 2, with [{"type":"image"}] it
                // gives 1, and with empty layers 0, which reaches the error branch and creates no
                // content view.
                adType = getNativeAdConfigType(adConfig);
            }

            if (adType == 2 || adType == 1) {
                Log.verbose("Loading native ad. (" + adType + ")");
                createNativeView(adConfig, adManager.getExecutor(), ad, adType);
                setBackgroundColor(Color.BLACK);
            } else if (adType == 3) {
                Log.verbose("Loading MRAID ad.");
                createMraidWebView(ad, eventProcessor, adManager);
                setBackgroundColor(Color.WHITE);
            } else {
                Log.error("Ad type should be mraid or native.");
            }

            // Gives the new child this view's current size right away instead of only at the next
            // layout pass.
            if (mContentView != null) {
                mContentView.setBackgroundColor(Color.TRANSPARENT);
                mContentView.measure(
                        MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY)
                );
                mContentView.layout(0, 0, getWidth(), getHeight());
            }

            return null;
        }, adManager.getExecutor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mContentView != null) {
            Log.verbose("width spec: " + widthMeasureSpec + ", height spec: " + heightMeasureSpec);
            // The child gets the same specs as this view, so it is measured to the same size.
            mContentView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContentView != null) {
            Log.verbose("layout: " + left + "," + top + "-" + right + "," + bottom);
            // The content view always fills the whole view from its own origin, whatever this
            // view's position in its parent.
            mContentView.layout(0, 0, right - left, bottom - top);
        }
    }

    /**
     * A native ad counts as loaded as soon as its view is created; onAdLoaded fires at most once,
     * guarded by mAdViewLoaded.
     */
    private void createNativeView(JSONObject adConfig, Executor executor, Ad ad, int adType) {
        NativeView.Listener listener = new NativeView.Listener() {
            @Override
            public void onLinkClicked(String url) {
                onNativeViewLinkClicked(url);
            }

            @Override
            public void onPageChange(int pageNumber) {
                onNativeViewPageChange(pageNumber);
            }
        };

        View view;
        switch (adType) {
            case 1:
                view = new NativeView(getContext(), ad, adConfig, listener, executor, mIsTouchInterceptionEnabled);
                break;
            case 2:
                view = new NativeMultiPageView(getContext(), ad, adConfig, executor, listener, mIsTouchInterceptionEnabled);
                break;
            default:
                Log.warn("Unexpected ad type: " + adType);
                return;
        }

        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);

        mContentView = view;

        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
    }

    private void onNativeViewLinkClicked(String url) {
        // Both fields are null after dispose, so clicks arriving later are dropped.
        if (mEventProcessor == null || mAd == null) {
            return;
        }
        mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
    }

    private void onNativeViewPageChange(int pageNumber) {
        if (mEventProcessor == null || mAd == null) {
            return;
        }
        mEventProcessor.postNativePageChange(pageNumber, mAd.getIdentifier());
    }

    private static JSONObject loadNativeAdConfig(Ad ad) {
        // A null result is treated by loadAdView as no native config, meaning an MRAID ad.
        return Helpers.loadJsonObject(new File(ad.getDir(), AD_CONFIG_FILE_NAME));
    }

    private static boolean isNativeAdConfigValid(JSONObject adConfig) {
        if (adConfig == null) {
            Log.error("Missing native ad config.");
            return false;
        }

        try {
            // getInt throws if featureLevel is absent or not a number, which the catch below turns
            // into an invalid config.
            int featureLevel = adConfig.getInt("featureLevel");
            if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }

            if (!adConfig.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }

        return true;
    }

    private static int getNativeAdConfigType(JSONObject adConfig) {
        // 0 when the type can't be determined from the config.
        int adType = 0;
        // The type comes from the first layer only; a missing or empty layers array, a non-object
        // first layer or an empty type all give 0.
        JSONArray layers = adConfig.optJSONArray("layers");
        if (layers == null || layers.length() == 0) {
            return adType;
        }

        JSONObject zerothLayer = layers.optJSONObject(0);
        if (zerothLayer == null) {
            return adType;
        }

        String layerType = zerothLayer.optString("type");
        if (TextUtils.isEmpty(layerType)) {
            return adType;
        }

        adType = 1;
        if (layerType.equals("multipage")) {
            adType = 2;
        }

        return adType;
    }

    /**
     * Order matters: the wrapper is created with its URL, added and made the content view before
     * the MRAID files are copied and loading starts.
     */
    private void createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor,
                                    final AdManagerInternal adManager) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);
        addView(mMraidWebViewWrapper.getWebView());
        mContentView = mMraidWebViewWrapper.getWebView();
        copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
    }

    private MraidWebViewWrapper createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor) {
        MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(getContext(),
                eventProcessor, ad, false);

        WebView webView = webViewWrapper.getWebView();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // Only the load and load-failure callbacks act; the others do nothing or return the
        // default answer.
        webViewWrapper.setListener(new MraidWebViewWrapper.Listener() {

            @Override
            public void onMraidAppEvent(MraidAppEvent appEvent) {

            }

            @Override
            public boolean contentInterceptedByClient(String url) {
                return false;
            }

            @Override
            public void onConsoleMessage(String message) {

            }

            @Override
            public void onLinkClicked(String url) {

            }

            @Override
            public void onEventReceived(String timestamp, String data) {

            }

            @Override
            public boolean skipOverrideUrlLoading(View view, String url) {
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return null;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {

            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {

            }

            @Override
            public void onShowCustomView(WebView view, View videoView, WebChromeClient.CustomViewCallback callback) {

            }

            @Override
            public void onHideCustomView(WebView view) {

            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }

            @Override
            public void onWebViewLoaded(boolean isFileUrl) {
                Log.debug("");

                if (mDisposed) {
                    return;
                }

                // Passes on an appearance that happened before the page finished loading.
                if (mAdViewVisible && !mAdViewLoaded) {
                    webViewWrapper.didAppear();
                }

                // onAdLoaded fires once; mAdViewLoaded also unblocks impression posting.
                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }
                mAdViewLoaded = true;
            }

            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");
                // Makes the next impression post an ad_load_failed error event instead.
                mAdViewLoadFailed = true;
            }
        });

        // Only the URL is set here; loading starts in copyMraidAndStartLoading once the MRAID
        // files are in place.
        webViewWrapper.setUrl(ad.getLocalIndexURL());

        return webViewWrapper;
    }

    private void copyMraidAndStartLoading(final Ad ad, final AdManagerInternal adManager,
                                          final MraidWebViewWrapper webViewWrapper) {
        // copyMraid must finish before load so the local index URL points at files that exist; a
        // view disposed meanwhile never starts loading.
        LegacyAsyncTask.voidAsyncTask(() -> {
            adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
            return null;
        }, () -> {
            if (!mDisposed) {
                Log.debug("URL: " + ad.getLocalIndexURL());
                webViewWrapper.load();
            }
            return null;
        }, adManager.getExecutor());
    }

    /**
     * Returns null for native ads, which have no MRAID wrapper.
     */
    WebViewWrapper getWebViewWrapper() {
        if (mMraidWebViewWrapper != null) {
            return mMraidWebViewWrapper.getWebViewWrapper();
        } else {
            return null;
        }
    }

    private void postImpression(String adID) {
        Log.debug("");
        // Checks run in this order, so a failed load is reported as an error only if mAdViewLoaded
        // was also set.
        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }

        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }

        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }

        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        String impressionDuration = getImpressionDurationAsString();
        // The duration goes in as raw JSON number text; for example an ad visible for 2.5 s gives
        // {"notificationType":"impression","duration":2.5}.
        String data = "{\"notificationType\":\"impression\"," +
                "\"duration\":" + impressionDuration + "}";
        mEventProcessor.handleEventMessage("richie.analyticsevent", data, null, adID, getContext());
    }

    private void postError() {
        if (mAdManager == null || mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        try {
            // Unlike the impression payload, the duration is stored here as a string value next to
            // the ad ID.
            JSONArray tags = new JSONArray();
            tags.put("ad_load_failed");

            JSONObject content = new JSONObject();
            content.put("duration", getImpressionDurationAsString());
            content.put("adID", mAd.getIdentifier());

            mAdManager.addErrorAnalyticsEvent(tags, content);
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    private String getImpressionDurationAsString() {
        if (mAdImpressionStart != null) {
            // Converts elapsed milliseconds to seconds, so 1234 ms becomes "1.234"; "0" is
            // returned when didAppear was never called.
            long durationInMilliseconds = (new Date()).getTime() - mAdImpressionStart.getTime();
            double duration = durationInMilliseconds / 1000.0;
            return String.valueOf(duration);
        } else {
            return "0";
        }
    }
}
