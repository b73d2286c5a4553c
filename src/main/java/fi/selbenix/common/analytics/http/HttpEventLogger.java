/*
 * Turns named app events into HTTP requests described by an analytics configuration. onEvent fills
 * each event with app, device, time, sign-in, consent and external attributes, then handles every
 * HTTP event configured under that name. For each one it checks consent and builds a context map
 * with unconsented attributes removed and bound parameters added. It then renders the body,
 * headers and URL from that context into a URLDownload for the download queue. External attributes
 * live in the shared value provider, and changing them raises context attribute change events.
 * onCreate should run before events are sent, since it caches the display and the app's name,
 * version and id, which otherwise stay "unknown".
 */
package fi.selbenix.common.analytics.http;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;

import fi.selbenix.common.Log;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.ExternalValueProvider;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.extensions.StringKt;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.AnalyticsContextUpdater;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.sharedstate.SharedStateStorage;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.MapExtensionsKt;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * @noinspection WeakerAccess
 */
public class HttpEventLogger implements LibraryEventLogger, AnalyticsContextProvider, AnalyticsContextUpdater {

    /**
     * Set in onCreate. While it is null, events get no computed Orientation attribute.
     */
    private Display mDisplay;
    /**
     * Microseconds: the milliseconds and three zeros, so 123 ms prints as ".123000".
     */
    private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US);
    /**
     * Millisecond time with a literal Z suffix; the constructor pins this format to UTC so the
     * suffix is true.
     */
    private final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * No zone is set on this format, so it prints the device's default time zone with that zone's
     * offset.
     */
    private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * These placeholders remain if onCreate is never called or a package lookup fails first.
     */
    private String mVersionNumber = "unknown";
    private String mAppName = "unknown";
    private String mApplicationId = "unknown";
    private String mDeviceType = "Android";

    private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
    private final IUrlDownloadQueue mDownloadQueue;
    private final String mUserAgent;
    private final SharedStateStorage mSharedStateStorage;
    private final ExternalValueProvider mValueProvider;
    /**
     * Holds the latest pending download for each response store key, so an older request can be
     * canceled when a newer one with the same key arrives.
     */
    private final HashMap<String, URLDownload> mDebouncedStoreDownloads = new HashMap<>();
    /**
     * Bound to the main looper, so delayed queueing always runs on the main thread whatever thread
     * logged the event.
     */
    private final Handler mDebounceHandler = new Handler(Looper.getMainLooper());

    public HttpEventLogger(@NonNull HttpAnalyticsConfiguration configuration,
                           @NonNull IUrlDownloadQueue downloadQueue,
                           @NonNull String userAgent,
                           @NonNull SharedStateStorage sharedStateStorage,
                           @NonNull ExternalValueProvider externalValueProvider) {
        mAnalyticsConfiguration = configuration;
        mDownloadQueue = downloadQueue;
        mUserAgent = userAgent;
        mSharedStateStorage = sharedStateStorage;
        mValueProvider = externalValueProvider;

        // Only the default and RFC 3339 UTC formats are pinned here; the local-zone format keeps
        // the device zone.
        mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onCreate(Context context) {
        PackageManager packageManager;

        mDisplay = AndroidVersionUtils.display(context);
        try {
            packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                mVersionNumber = packageInfo.versionName;
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
                if (applicationInfo != null) {
                    mAppName = packageManager.getApplicationLabel(applicationInfo).toString();
                }
            }
            // A NameNotFoundException from either lookup skips this line, leaving the id as
            // "unknown".
            mApplicationId = context.getPackageName();
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.error("unable to get app info for analytics");
        }

        // Sits outside the try, so the device type is read even when the package lookups fail.
        mDeviceType = context.getString(R.string.richie_http_event_device_type);
    }

    /**
     * Merges params into the stored external attributes and logs a context attribute change event
     * per changed key. On the first call no map exists yet, so a copy of params becomes the map
     * and every key gets an event. Later calls fire events only for keys whose value differs from
     * the stored one or is null. For example, with {plan: pro} stored, passing {plan: pro, tier:
     * 2} logs only "Context Analytics Attribute Change: tier". Events are sent after the merge, so
     * they carry the new values.
     */
    @Override
    public void addExternalAttributes(@NonNull Map<String, Object> params) {
        Set<String> changedKeys = null;
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            changedKeys = new HashSet<>();

            Map<String, Object> existingParams = mValueProvider.getValues().getExternalAttributes();
            for (String key : params.keySet()) {
                Object newValue = params.get(key);
                Object oldValue = existingParams.get(key);
                if (newValue != null) {
                    if (!newValue.equals(oldValue)) {
                        changedKeys.add(key);
                    }
                } else {
                    changedKeys.add(key);
                }
            }
            // The merge comes after the comparison loop, so old values are read before they are
            // overwritten.
            existingParams.putAll(params);
        } else {
            mValueProvider.getValues().setExternalAttributes(new HashMap<>(params));
        }

        // changedKeys is null only in the first-call branch, where every key counts as changed.
        for (String key : params.keySet()) {
            if (changedKeys == null) {
                this.onEvent(Event.create(HttpEventLogger.eventForContextAttributeChange(key)));
            }
        }

        if (changedKeys != null) {
            for (String key : changedKeys) {
                this.onEvent(Event.create(eventForContextAttributeChange(key)));
            }
        }
    }

    @Override
    public void removeExternalAttribute(String key) {
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            mValueProvider.getValues().getExternalAttributes().remove(key);
        }
    }

    @Override
    public void setSignedIn(boolean signedIn) {
        // Read back by injectSignedInStatus for each later event.
        mValueProvider.getValues().setSignedIn(signedIn);
    }

    /**
     * Session events go through onEvent like any other, so a request is sent only if the
     * configuration lists an event with exactly this name.
     */
    @Override
    public void startSession() {
        this.onEvent(Event.create("Did start session"));
    }

    @Override
    public void resumeSession() {
        this.onEvent(Event.create("Did resume session"));
    }

    @Override
    public void endSession() {
        this.onEvent(Event.create("Did end session"));
    }

    @Override
    public void onEvent(Event event) {
        // Without a configuration or its event map, nothing happens, not even attribute injection.
        if (mAnalyticsConfiguration == null || mAnalyticsConfiguration.getEvents() == null) {
            return;
        }
        Log.verbose("Logging event: " + event.getName());

        // Attributes are injected once, before the lookup, so every HTTP event configured for this
        // name renders from the same timestamps and values.
        injectExtraAttributes(event);

        if (mAnalyticsConfiguration.getEvents().containsKey(event.getName())) {
            HttpAnalyticsEvent[] httpAnalyticsEvents = mAnalyticsConfiguration.getEvents().get(event.getName());
            if (httpAnalyticsEvents != null) {
                // One app event can fan out to several HTTP requests, each with its own consent
                // check.
                for (HttpAnalyticsEvent httpAnalyticsEvent : httpAnalyticsEvents) {
                    processAndSendHttpEvent(httpAnalyticsEvent, event);
                }
            }
        }
    }

    /**
     * Gives the attribute context an HTTP event would see, apart from EventId, for callers that
     * fill placeholders outside an event.
     */
    @NonNull
    @Override
    public Map<String, Object> analyticsContext() {
        // Builds a throwaway event to collect the current attributes
        Event event = Event.create("");
        injectExtraAttributes(event);

        HashMap<String, Object> context = new HashMap<>();
        Map<String, Object> eventData = event.getAttributes();
        if (eventData == null) {
            return context;
        }

        context.putAll(eventData);
        // Consent filtering runs before bound parameters are added, the same order
        // createEventContext uses.
        removeAttributesWithoutConsent(context);
        injectBoundParameters(context);
        return context;
    }

    /**
     * A null value removes its key instead of being stored. The remaining entries are merged
     * through addExternalAttributes, which logs change events for them.
     */
    @Override
    public void update(@NonNull Map<String, ?> params) {
        Map<String, Object> casted = new HashMap<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if(value != null) {
                casted.put(key, value);
            } else {
                removeExternalAttribute(key);
            }
        }
        addExternalAttributes(casted);
    }

    /**
     * Orientation is checked before anything else is set, so only an Orientation already on the
     * incoming event suppresses the computed one.
     */
    private void injectExtraAttributes(Event event) {
        injectAppSetInfo(event);
        injectOrientation(event);
        injectTimestamp(event);
        injectSystemInfo(event);
        injectSignedInStatus(event);
        injectExternalAttributes(event);
        injectAppInfo(event);
        injectDeviceInfo(event);
        injectConsent(event);
    }

    private void injectConsent(Event event) {
        PrivacyPolicyConsentInterface consent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        // With no consent object, none of the three consent strings is added.
        if (consent == null) {
            return;
        }
        event.setAttribute("PrivacyPolicyConsentString", consent.getAnalyticsPrivacyPolicyConsentString());
        event.setAttribute("IABTCString", consent.getIabString());
        event.setAttribute("USTCString", consent.getUsString());
    }

    private void injectAppInfo(Event event) {
        event.setAttribute("AppName", mAppName);
        if (mValueProvider.getValues().getAppInstallIdentifier() != null) {
            event.setAttribute("AppInstallIdentifier", mValueProvider.getValues().getAppInstallIdentifier().getId());
        }
        event.setAttribute("Version", mVersionNumber);
        event.setAttribute("BundleID", mApplicationId);
        // Reads the first locale of the system configuration rather than the app's resources, so
        // it follows the device setting.
        event.setAttribute("Locale", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString());
        event.setAttribute("Platform", "Android");
    }

    private void injectAppSetInfo(Event event) {
        if (mValueProvider.getValues().getAppSetIdentifier() != null) {
            event.setAttribute("AppSetIdentifier", mValueProvider.getValues().getAppSetIdentifier());
        }
    }

    private void injectOrientation(Event event) {
        // An Orientation already on the event is kept, letting callers report their own.
        boolean alreadySet = event.getAttributes() != null && event.getAttributes().containsKey("Orientation");
        if (!alreadySet && mDisplay != null) {
            event.setAttribute("Orientation", AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(mDisplay)));
        }
    }

    private void injectTimestamp(Event event) {
        // One Date feeds all three formats, so they describe the same instant.
        Date currentTime = new Date();
        event.setAttribute("Timestamp", mTimestampFormatDefault.format(currentTime));
        event.setAttribute("TimestampUTC", mTimestampFormatRFC3339UTC.format(currentTime));
        event.setAttribute("TimestampLocalTZ", mTimestampFormatRFC3339.format(currentTime));
    }

    private void injectSystemInfo(Event event) {
        event.setAttribute("OSVersion", Build.VERSION.RELEASE);
        event.setAttribute("IsAndroid", true);
        event.setAttribute("SDKVersion", 202505005);
        if (mValueProvider.getValues().getFirebaseInstanceId() != null) {
            event.setAttribute("FirebaseInstanceId", mValueProvider.getValues().getFirebaseInstanceId());
        }
    }

    private void injectSignedInStatus(Event event) {
        event.setAttribute("UserIsSignedIn", mValueProvider.getValues().isSignedIn());
    }

    private void injectExternalAttributes(Event event) {
        if (mValueProvider.getValues().getExternalAttributes() != null) {
            for (Map.Entry<String, Object> entry : mValueProvider.getValues().getExternalAttributes().entrySet()) {
                event.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }


    private void injectDeviceInfo(Event event) {
        event.setAttribute("Device", mDeviceType);
        // Manufacturer and model are joined with a single space.
        event.setAttribute("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void processAndSendHttpEvent(HttpAnalyticsEvent httpAnalyticsEvent, Event event) {
        if (mAnalyticsConfiguration == null) {
            return;
        }

        // Only HTTP events that name a required consent key are gated. Such events are dropped
        // when there is no consent object or it lacks that key; others are sent regardless.
        PrivacyPolicyConsentInterface consent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        String requiredConsentKey = httpAnalyticsEvent.getRequiredPrivacyPolicyConsentKey();
        if (requiredConsentKey != null) {
            if (consent == null) {
                return;
            }
            if (!consent.hasPrivacyConsentForKey(requiredConsentKey)) {
                return;
            }

        }

        // A context is built per HTTP event, so each request gets a fresh EventId unless the
        // attributes already carry one.
        HashMap<String, Object> context = createEventContext(event);

        byte[] body = HttpEventBodyRenderer.renderEventBody(httpAnalyticsEvent, context);
        Map<String, String> requestHeaders = new HashMap<>();

        if (httpAnalyticsEvent.getHeaders() != null && httpAnalyticsEvent.getHeaders().size() > 0) {
            for (String headerKey : httpAnalyticsEvent.getHeaders().keySet()) {
                String value = httpAnalyticsEvent.getHeaders().get(headerKey);
                // Headers whose template renders to null are left out of the request.
                value = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, context, false);
                if (value != null) {
                    requestHeaders.put(headerKey, value);
                }
            }
        }

        String renderedUrl = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpAnalyticsEvent.getUrl(), context, false);
        // Encoding runs on the whole URL after placeholders are substituted, so context values are
        // encoded along with the template text.
        String url = renderedUrl == null ? null : StringKt.encodeUrlQueryAllowed(renderedUrl);
        final URLDownload download = createUrlDownload(httpAnalyticsEvent, url, body, requestHeaders);

        if (download != null) {
            String storeKey = httpAnalyticsEvent.getResponseStoreKey();
            // Requests with a response store key are debounced. Each new one cancels the pending
            // request for that key and waits 500 ms, so a burst queues only the last. For example,
            // events at 0 ms and 300 ms leave only the second, queued at about 800 ms.
            if (storeKey != null) {
                URLDownload oldDownload = mDebouncedStoreDownloads.get(storeKey);

                if (oldDownload != null) {
                    oldDownload.cancel();
                }

                mDebouncedStoreDownloads.put(storeKey, download);
                mDebounceHandler.postDelayed(() -> {
                    // Drops a request that was superseded while it waited.
                    if (download.isCanceled()) {
                        return;
                    }
                    mDownloadQueue.queueDownload(download);
                }, 500);
            } else {
                // Without a store key the request is queued at once.
                mDownloadQueue.queueDownload(download);
            }
        }
    }

    private HashMap<String, Object> createEventContext(Event event) {
        if (event.getAttributes() == null) {
            return null;
        }

        HashMap<String, Object> context = new HashMap<>();
        setEventContextFromAttributes(event, context);

        // A random UUID is added only when the attributes do not already carry an EventId.
        if (!context.containsKey("EventId")) {
            context.put("EventId", UUID.randomUUID().toString());
        }

        injectBoundParameters(context);
        return context;
    }

    private void setEventContextFromAttributes(Event event, HashMap<String, Object> context) {
        Map<String, Object> attributes = event.getAttributes();
        if (attributes == null) {
            return;
        }
        context.putAll(attributes);
        removeAttributesWithoutConsent(context);
    }

    /**
     * For each configured consent key the user has not granted, every attribute tied to that key
     * is removed from the context. With no consent object, nothing is removed.
     */
    private void removeAttributesWithoutConsent(HashMap<String, Object> context) {
        if (mAnalyticsConfiguration == null) {
            return;
        }
        PrivacyPolicyConsentInterface consent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        if (consent == null) {
            return;
        }
        for (String key: mAnalyticsConfiguration.getConsentKeys()) {
            if (!consent.hasPrivacyConsentForKey(key)) {
                for (String param: mAnalyticsConfiguration.attributesForConsentKey(key)) {
                    context.remove(param);
                }
            }
        }
    }

    /**
     * Bound parameters are added only when a consent object and a parameter list both exist. Each
     * parameter writes into the context using that consent.
     */
    private void injectBoundParameters(HashMap<String, Object> context) {
        if (mAnalyticsConfiguration == null) {
            return;
        }
        PrivacyPolicyConsentInterface consent = mValueProvider.getValues().getPrivacyPolicyConsentProvider().privacyPolicyConsent();
        if (consent == null) {
            return;
        }
        BoundParameter[] parameters = mAnalyticsConfiguration.getBoundParameters();
        if (parameters == null) {
            return;
        }
        for(BoundParameter parameter : parameters) {
            parameter.injectIntoContext(context, consent);
        }
    }

    private static String eventForGlobalAttributeChange(@NonNull String key) {
        return "Global Analytics Attribute Change: " + key;
    }

    private static String eventForContextAttributeChange(@NonNull String key) {
        return "Context Analytics Attribute Change: " + key;
    }

    @Nullable
    private static URLDownload.RequestMethod getRequestMethod(@NonNull String methodString) {
        switch (methodString) {
            case "POST": {
                return URLDownload.RequestMethod.POST;
            }
            case "GET": {
                return URLDownload.RequestMethod.GET;
            }
            default: {
                Log.error("Unexpected method: " + methodString);
                return null;
            }
        }
    }

    private URLDownload createUrlDownload(HttpAnalyticsEvent event, String urlString, byte[] body, Map<String, String> headers) {
        if (urlString == null) {
            return null;
        }

        URL url = URLDownload.getUrlFromString(urlString);
        if (url == null) {
            return null;
        }

        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        final String responseStoreKey = event.getResponseStoreKey();

        if (responseStoreKey != null) {
            // Only a successful response is written to shared state, under the event's response
            // store key.
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean success, Exception e) {
                    if (!success) {
                        return; // FIXME: this means that if the upload fails, key was never set
                    }
                    mSharedStateStorage.set(responseStoreKey, download.getDownloadedBytes());
                }
            });
        } else {
            download.setListener(new URLDownload.Listener() { });
        }

        for (String key: headers.keySet()) {
            download.setRequestHeader(key, headers.get(key));
        }

        // A Content-Type header given in the configuration wins, in any letter case. Otherwise
        // JSON and FORM modes get their matching type, and TEXT gets none.
        String contentType = MapExtensionsKt.getCaseInsensitive(headers, "content-type");
        if (contentType == null) {
            if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.JSON);
            } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
                URLDownloadExtensionsKt.setContentType(download, ContentType.FORM);
            }
        }

        download.setBytesToUpload(body);
        // A retry count of 0 means each analytics request is attempted once.
        download.setMaxRetryCount(0);

        String method = event.getMethod();
        // The method is checked after the download is configured. A missing or unsupported method
        // still returns null, so that download is never queued.
        if (method == null) {
            return null;
        }

        URLDownload.RequestMethod requestMethod = getRequestMethod(method);
        if (requestMethod == null) {
            return null;
        }

        download.setRequestMethod(requestMethod);
        // Applied after the configured headers, so for this header name it is the last value set.
        download.setRequestHeader("User-Agent", mUserAgent);
        return download;
    }

    /**
     * A single-method source of the current privacy policy consent, usable as a lambda.
     */
    public interface PrivacyPolicyConsentProvider {
        PrivacyPolicyConsentInterface privacyPolicyConsent();
    }
}
