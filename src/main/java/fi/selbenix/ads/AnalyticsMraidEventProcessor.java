/*
 * Turns JSON notifications from ad content, and native page changes, into analytics events passed
 * to the IAnalyticsLogger. processAnalyticsEvent drops notifications without an ad identifier,
 * then picks the event name from notificationType. An open-URL notification becomes "click",
 * "richie.analyticsevent" becomes a name path from its payload prefixed with "script", and any
 * other type is used as the name as is. createEventInfo builds each event from a name array plus
 * selected parameters. Errors are logged and the event is dropped.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsMraidEventProcessor {

    static final String AD_IDENTIFIER_KEY = "adIdentifier";

    static final String NAME_KEY = "name";
    static final String PARAMETERS_KEY = "parameters";

    private final IAnalyticsLogger mAnalyticsUploader;

    AnalyticsMraidEventProcessor(IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * A missing notificationType throws JSONException, which is caught below, so such input is
     * only logged.
     */
    void processAnalyticsEvent(JSONObject eventJson) {
        if (!eventJson.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            String notificationType = eventJson.getString("notificationType");
            Log.debug("Received notification of type: " + notificationType);
            switch (notificationType) {
                case "fi.selbenix.openUrlNotification":
                    processAnalyticsNotification(eventJson, "click");
                    break;
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(eventJson);
                    break;
                default:
                    processAnalyticsNotification(eventJson, notificationType);
                    break;
            }
        } catch (Exception ex) {
            Log.error(ex.toString());
        }
    }

    void processNativePageChangeEvent(int pageNumber, String adIdentifier) {
        try {
            // Example: pageNumber 0 gives the name ["richie_internal","multipage","page","1"],
            // with the ad identifier as the only parameter.
            JSONArray name = new JSONArray();
            name.put("richie_internal");
            name.put("multipage");
            name.put("page");
            name.put("" + (pageNumber + 1));    // pageNumber is zero based, name 1 based

            JSONObject parameters = new JSONObject();
            parameters.put(AD_IDENTIFIER_KEY, adIdentifier);
            JSONObject pageChangeEvent = createEventInfo(parameters, name);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(pageChangeEvent));
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    private void processAnalyticsNotification(JSONObject eventJson, String eventType) {
        // Add the Richie analytics event.
        try {
            JSONArray name = new JSONArray();
            name.put(eventType);
            JSONObject event = createEventInfo(eventJson, name);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(event));
        } catch (Exception ex) {
            Log.error(ex.toString());
        }
    }

    private void processCustomAnalyticsNotification(JSONObject eventJson) {
        // Let's add the Richie analytics event.
        // Name should begin with the "script" label

        try {
            // Without a payload nothing is recorded; a payload without event_name_path throws and
            // is only logged.
            if (eventJson.has("payload")) {
                JSONObject payload = eventJson.getJSONObject("payload");
                JSONArray eventName = payload.getJSONArray("event_name_path");
                JSONArray name = new JSONArray();
                // Example: event_name_path ["video","play"] gives the name
                // ["script","video","play"].
                name.put(0, "script");
                for (int i = 0; i < eventName.length(); ++i) {
                    name.put(eventName.get(i));
                }
                JSONObject event = createEventInfo(eventJson, name);
                mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(event));
            }
        } catch (Exception ex) {
            Log.error(ex.toString());
        }
    }

    /**
     * Only adIdentifier, duration (read as a double) and url are copied from the input; other
     * keys, including a custom payload, are not included. The parameters object is attached only
     * if at least one of them is present. Example: input {adIdentifier:"a1", url:"u"} gives
     * {name:[...], parameters:{adIdentifier:"a1", url:"u"}}.
     */
    private JSONObject createEventInfo(JSONObject input, JSONArray eventName) throws JSONException {
        JSONObject result = new JSONObject();
        result.put(NAME_KEY, eventName);

        // Name possible parameters
        JSONObject parameters = new JSONObject();
        if (input.has(AD_IDENTIFIER_KEY)) {
            parameters.put(AD_IDENTIFIER_KEY, input.getString(AD_IDENTIFIER_KEY));
        }
        if (input.has("duration")) {
            double duration = input.getDouble("duration");
            parameters.put("duration", duration);
        }
        if (input.has("url")) {
            String url = input.getString("url");
            parameters.put("url", url);
        }

        if (parameters.length() > 0) {
            result.put(PARAMETERS_KEY, parameters);
        }
        return result;
    }
}
