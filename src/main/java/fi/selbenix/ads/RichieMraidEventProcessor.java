/*
 * Dispatches messages that ad content sends to native code, each named by a category string and
 * carrying a JSON parameter string. handleEventMessage parses the JSON, adds the ad identifier,
 * pulls out the optional payload object and routes by category. Handlers feed analytics, the
 * global key-value store, the native-request helper, the host's app-event, toast and link hooks,
 * or the JavaScript callback handler. Those hooks are set after construction and may be null: a
 * missing callback handler, app-event listener or toast presenter drops its events silently, while
 * a missing link delegate falls back to system link handling.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RichieMraidEventProcessor
{
    static final String URL_KEY = "url";
    static final String TARGET_KEY = "target";
    static final String IMPRESSION_KEY = "impression";
    static final String PAYLOAD_KEY = "payload";

    static final String SUBMIT_FORM_EVENT_KEY = "form";
    /**
     * This is null when no analytics logger was given, which turns every analytics send into a
     * no-op.
     */
    private final AnalyticsMraidEventProcessor mAnalyticsMraidEventProcessor;
    private final KeyValueStore mGlobalParametersStore;
    private final MraidNativeRequest mMraidNativeRequest;
    private static final String DATA_KEY = "data";
    private AppEvents mAppEvents;
    private CallbackHandler mCallbackHandler;
    private UrlInterceptor mUrlInterceptor;
    private ToastPresenter mToastPresenter;
    private OpenAdLinkDelegate mOpenAdLinkDelegate;

    static final String DURATION_KEY = "duration";

    static final String NOTIFICATION_TYPE_KEY = "notificationType";

    static final String RICHIE_OPEN_URL = "fi.selbenix.openUrlNotification";
    static final String RICHIE_ANALYTICS_EVENT = "richie.analyticsevent";

    RichieMraidEventProcessor(IAnalyticsLogger analyticsLogger, KeyValueStore globalParametersStore, MraidNativeRequest mraidNativeRequest)
    {
        if (analyticsLogger != null)
            mAnalyticsMraidEventProcessor = new AnalyticsMraidEventProcessor(analyticsLogger);
        else
            mAnalyticsMraidEventProcessor = null;
        mGlobalParametersStore = globalParametersStore;
        mMraidNativeRequest = mraidNativeRequest;
    }

    interface CallbackHandler
    {
        void onCallback(String javascript);
    }

    interface UrlInterceptor
    {
        boolean shouldSkipOpeningUrl(String url);
    }

    interface AppEvents
    {
        void onMraidAppEvent(MraidAppEvent event);
    }

    static class ToastPresenter
    {
        private final Context context;

        ToastPresenter(Context context)
        {
            this.context = context;
        }

        void showToast(String toastMessage)
        {
            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    void setCallbackHandler(CallbackHandler aCallbackHandler)
    {
        mCallbackHandler = aCallbackHandler;
    }

    void setUrlInterceptor(UrlInterceptor mUrlInterceptor)
    {
        this.mUrlInterceptor = mUrlInterceptor;
    }

    void setAppEvents(AppEvents appEvents)
    {
        mAppEvents = appEvents;
    }

    void setToastPresenter(ToastPresenter toastPresenter)
    {
        mToastPresenter = toastPresenter;
    }

    void setOpenAdLinkDelegate(OpenAdLinkDelegate delegate)
    {
        mOpenAdLinkDelegate = delegate;
    }

    /**
     * Every category goes through this method. unusedBase is only logged, and categories not
     * listed in the switch are ignored without a log entry.
     */
    void handleEventMessage(final String category, String eventData, final String unusedBase,
                            String adIdentifier, final Context context)
    {
        Log.debug("Base: " + category);
        Log.debug("Parameters: " + eventData);
        Log.debug("Callback: " + unusedBase);

        final JSONObject payload;
        final JSONObject parameters;

        // The input format is JSON
        try
        {
            // Malformed eventData ends the call in the catch below before any handler runs, so
            // nothing is dispatched and no callback is made.
            parameters = new JSONObject(eventData);
            if (adIdentifier != null) {
                // The identifier goes into parameters, not payload, so it reaches analytics along
                // with the rest of the parameters object.
                parameters.put("adIdentifier", adIdentifier);
            }
            // payload stays null when the key is absent, and each handler decides for itself what
            // a null payload means.
            payload = parameters.has(PAYLOAD_KEY) ? parameters.getJSONObject(PAYLOAD_KEY) : null;
        }
        catch (Exception ex)
        {
            Log.error(ex.toString());
            return;
        }

        switch (category)
        {
            case "mraid.open":
            {
                handleOpenUrl(context, parameters, payload);
                break;
            }

            case "mraid.playVideo":
            {
                handlePlayVideo(context, parameters, payload);
                break;
            }

            case RICHIE_ANALYTICS_EVENT:
            {
                handleAnalyticsEvent(parameters);
                break;
            }
            case "richie.setGlobalPersistedParameter":
            {
                handleSetGlobalPersistedParameter(payload);
                break;
            }
            case "richie.getGlobalPersistedParameter":
            {
                handleGetGlobalPersistedParameter(parameters, payload);
                break;
            }
            case "richie.nativeRequest":
            {
                handleNativeRequest(parameters, payload);
                break;
            }
            case "richie.submitForm":
            {
                handleSubmitForm(parameters);
                break;
            }
            case "richie.openSignIn":
            {
                handleSignIn();
                break;
            }
            case "richie.close":
            {
                handleClose();
                break;
            }
            case "richie.setConsent":
            {
                handleSetContent(payload.toString());
                break;
            }
            case "richie.showToast":
            {
                handleToast(payload);
                break;
            }
            case "richie.placeNewsArticleAd":
            {
                handlePlaceNewsArticleAd(payload);
                break;
            }
            case "richie.insertNewsArticleAds":
            {
                handleInsertNewsArticleAds(payload);
                break;
            }
            case "richie.disableSwipingInContainer":
            {
                handleEnableSwipingInContainer(false);
                break;
            }
            case "richie.enableSwipingInContainer":
            {
                handleEnableSwipingInContainer(true);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Sends a host-originated link through the same mraid.open path as a link from ad content, so
     * interception, link delegation and analytics apply to it alike; the url is placed under
     * payload.url.
     */
    void postMraidOpenUrl(String url, String adIdentifier, Context context) {
        String eventString = "{\"payload\":{\"url\":\"" + url + "\"}}";
        handleEventMessage("mraid.open", eventString, "", adIdentifier, context);
    }

    void postNativePageChange(int newPageIndex, String action)
    {
        if (mAnalyticsMraidEventProcessor != null)
            mAnalyticsMraidEventProcessor.processNativePageChangeEvent(newPageIndex, action);
    }

    /**
     * A missing "key" throws and is only logged. An explicit JSON null value stores null under the
     * key. Otherwise a "max-age" in seconds, read as a double, is passed to the store together
     * with the value.
     */
    private void handleSetGlobalPersistedParameter(JSONObject payload)
    {
        if (payload == null)
            return;

        try
        {
            String key = payload.getString("key");
            String value;
            if (!payload.isNull("value"))
            {
                value = payload.getString("value");
                if (payload.has("max-age"))
                {
                    double maxAgeInSeconds = payload.getDouble("max-age");
                    mGlobalParametersStore.set(key, value, maxAgeInSeconds);
                }
                else
                {
                    mGlobalParametersStore.set(key, value);
                }
            }
            else
            {
                mGlobalParametersStore.set(key, null);
            }
        }
        catch (JSONException ex)
        {
            Log.error(ex);
        }
    }

    /**
     * Needs both the payload "key" and a top-level "requestIdentifier". If either is missing, the
     * error is logged and no reply is sent, so the ad's callback never runs.
     */
    private void handleGetGlobalPersistedParameter(JSONObject parameters, JSONObject payload)
    {
        if (payload == null || mCallbackHandler == null)
            return;

        String key;
        int requestIdentifier;
        try
        {
            key = payload.getString("key");
            requestIdentifier = parameters.getInt("requestIdentifier");
        }
        catch (JSONException ex)
        {
            Log.error(ex);
            return;
        }

        String value = mGlobalParametersStore.get(key);
        String resultJson;
        try
        {
            // An unset key replies with {"value":null} rather than leaving the field out.
            resultJson = new JSONObject().put("value", value != null ? value : JSONObject.NULL).toString();
        }
        catch (JSONException ex)
        {
            Log.error(ex);
            return;
        }
        // The JSON is quoted into a JavaScript string literal. U+2028 and U+2029 are legal inside
        // JSON strings but ended string literals in older JavaScript, so they are escaped too.
        // Example: value abc for request 7 gives richie.sdk.executeCallback(7,
        // "{\"value\":\"abc\"}").
        String argument = JSONObject.quote(resultJson)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        String javascript = "richie.sdk.executeCallback(" + requestIdentifier + ", " + argument + ")";
        mCallbackHandler.onCallback(javascript);
    }

    private void handleNativeRequest(JSONObject parameters, JSONObject payload)
    {
        if (payload == null || mCallbackHandler == null)
            return;

        int requestIdentifier;
        try
        {
            requestIdentifier = parameters.getInt("requestIdentifier");
        }
        catch (JSONException ex)
        {
            Log.error(ex);
            return;
        }

        // requestIdentifier is captured for the reply, and mCallbackHandler is read only when the
        // completion runs, so a handler set in the meantime receives it. The string passed back is
        // inserted into the call verbatim.
        mMraidNativeRequest.handleNativeRequest(payload, base64EncodedJson ->
        {
            String javascript = "richie.sdk.executeCallback(" + requestIdentifier + ", " + base64EncodedJson + ")";
            mCallbackHandler.onCallback(javascript);
        });
    }

    private void handleSignIn()
    {
        postAppEvent(MraidAppEvent.OpenSignIn.INSTANCE);
    }

    private void handleEnableSwipingInContainer(boolean isSwipingEnabled)
    {
        postAppEvent(new MraidAppEvent.SetSwipingEnabled(isSwipingEnabled));
    }

    private void handleAnalyticsEvent(JSONObject parameters)
    {
        try
        {
            // A notificationType supplied by the ad is kept; only a missing one is filled with the
            // generic analytics event type.
            if (!parameters.has(NOTIFICATION_TYPE_KEY))
                parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_ANALYTICS_EVENT);
            sendEventToAnalytics(parameters);
        }
        catch (Exception ex)
        {
            Log.warn(ex.toString());
        }
    }

    private void handleSubmitForm(JSONObject parameters)
    {
        try
        {
            // Form submissions always overwrite notificationType with the form type, unlike
            // analytics events.
            parameters.put(NOTIFICATION_TYPE_KEY, SUBMIT_FORM_EVENT_KEY);
            sendEventToAnalytics(parameters);
        }
        catch (Exception ex)
        {
            Log.warn(ex.toString());
        }
    }

    private void handlePlayVideo(Context context, JSONObject parameters, JSONObject payload)
    {
        try
        {
            // Analytics are sent before playback, so the event is recorded even when the payload
            // lacks "data" and the getString below throws.
            parameters.put(NOTIFICATION_TYPE_KEY, "playvideo");
            sendEventToAnalytics(parameters);

            if (payload != null)
            {
                String base64EncodedData = payload.getString(DATA_KEY);
                MraidSystemEvents.playVideo(base64EncodedData, context);
            }
        }
        catch (Exception ex)
        {
            Log.error(ex.toString());
        }

    }

    private void handleOpenUrl(Context context, JSONObject parameters, JSONObject payload)
    {
        try
        {
            // url stays empty only when there is no payload, and that case returns before anything
            // is opened.
            String url = "";
            String target = null;
            if (payload != null)
            {
                url = payload.getString(URL_KEY);
                if (payload.has(TARGET_KEY))
                    target = payload.getString(TARGET_KEY);

                // The interceptor is bypassed when the ad targets "browser". When the interceptor
                // claims the URL, nothing is opened and no analytics are sent.
                if (mUrlInterceptor != null && !"browser".equals(target))
                {
                    if (mUrlInterceptor.shouldSkipOpeningUrl(url))
                        return;
                }
            }

            // With no payload, only the notification type is set and nothing is opened or
            // reported.
            parameters.put(NOTIFICATION_TYPE_KEY, RICHIE_OPEN_URL);
            if (payload == null)
                return;

            // With a delegate, its returned action decides what happens. In-app, external and
            // host-handled links are reported to analytics before any opening, Ignore is not
            // reported, and any other action does nothing.
            if (mOpenAdLinkDelegate != null)
            {
                OpenAdLinkDelegate.Action action = mOpenAdLinkDelegate.onOpenAdLink(url);
                if (action instanceof OpenAdLinkDelegate.Action.InAppBrowser)
                {
                    Log.debug("Opening link in in-app browser: " + url);
                    sendOpenUrlAnalytics(parameters, url);
                    CommonIntentLauncher.openUrl(url, context);
                }
                else if (action instanceof OpenAdLinkDelegate.Action.ExternalBrowser)
                {
                    Log.debug("Opening link in external browser: " + url);
                    sendOpenUrlAnalytics(parameters, url);
                    CommonIntentLauncher.openUrlInExternalBrowser(url, context);
                }
                else if (action instanceof OpenAdLinkDelegate.Action.HandledByHost)
                {
                    Log.debug("Letting host handle link: " + url);
                    sendOpenUrlAnalytics(parameters, url);
                }
                else if (action instanceof OpenAdLinkDelegate.Action.Ignore)
                {
                    Log.debug("Link ignored by host: " + url);
                }
            }
            else
            {
                // Without a delegate, the ad's own target is passed on to the system-level opener.
                sendOpenUrlAnalytics(parameters, url);
                MraidSystemEvents.openUrl(url, target, context);
            }
        }
        catch (Exception ex)
        {
            Log.error(ex.toString());
        }
    }

    private void sendOpenUrlAnalytics(JSONObject parameters, String url) throws JSONException
    {
        // Adds the resolved URL to the parameters so the analytics event records which link was
        // followed.
        parameters.put(URL_KEY, url);
        sendEventToAnalytics(parameters);
    }

    private void handleClose()
    {
        postAppEvent(MraidAppEvent.Close.INSTANCE);
    }

    private void handleSetContent(String consent)
    {
        postAppEvent(new MraidAppEvent.SetConsent(consent));
    }

    private void handleToast(JSONObject payload)
    {
        try
        {
            String toastMessage = payload.getString("text");
            // A missing "text" throws into the catch and is logged. An empty message is skipped
            // quietly, as is any message when no presenter is set.
            if (TextUtils.isEmpty(toastMessage))
                return;

            if (mToastPresenter != null)
                mToastPresenter.showToast(toastMessage);
        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
    }

    private void handleInsertNewsArticleAds(JSONObject payload)
    {
        if (payload == null)
        {
            Log.warn("No payload received.");
            return;
        }

        postAppEvent(new MraidAppEvent.InsertNewsArticleAds(payload));
    }

    private void handlePlaceNewsArticleAd(JSONObject payload)
    {
        if (payload == null)
        {
            Log.warn("No payload received.");
            return;
        }

        postAppEvent(new MraidAppEvent.PlaceNewsArticleAd(payload));
    }

    private void sendEventToAnalytics(JSONObject params)
    {
        if (mAnalyticsMraidEventProcessor == null)
            return;

        mAnalyticsMraidEventProcessor.processAnalyticsEvent(params);
    }

    /**
     * App events are dropped when no listener has been set.
     */
    private void postAppEvent(MraidAppEvent appEvent)
    {
        if (mAppEvents != null)
            mAppEvents.onMraidAppEvent(appEvent);
    }
}
