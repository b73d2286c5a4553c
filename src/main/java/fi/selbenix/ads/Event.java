/*
 * Immutable value for one analytics event: its name and optional parameters kept as JSON text,
 * plus a timestamp. Factories either read a JSON object, requiring a "name" array and taking an
 * optional "parameters" object, or take strings that are already serialized.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

// Like a struct
final class Event {
    final String nameJSON;
    final String parametersJSON;
    final long timestamp;

    private Event(JSONObject eventObject, long timestamp) throws JSONException {
        // getJSONArray throws JSONException if "name" is missing or not an array, and the
        // JSON-based factories pass that exception on to the caller.
        nameJSON = eventObject.getJSONArray("name").toString();
        this.timestamp = timestamp;
        // When "parameters" is absent the field is null. If it is present but not an object,
        // JSONException is thrown.
        if(eventObject.has("parameters"))
            parametersJSON = eventObject.getJSONObject("parameters").toString();
        else
            parametersJSON = null;
    }

    private Event(String nameJSON, String parametersJSON, long timestamp) {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    static Event createEventWithCurrentTimestamp(JSONObject eventObject) throws JSONException {
        // The timestamp comes from Helpers.getDateAsSeconds at the moment the event is created.
        return new Event(eventObject, Helpers.getDateAsSeconds());
    }

    static Event createEventWithTimestamp(JSONObject eventObject, long timestamp) throws JSONException {
        return new Event(eventObject, timestamp);
    }

    /**
     * The strings are stored as given, with no JSON validation.
     */
    static Event createEventWithTimestamp(String eventNameJSON, String eventParametersJSON, long timestamp) {
        return new Event(eventNameJSON, eventParametersJSON, timestamp);
    }

    @Override
    public String toString() {
        return "Event{" +
                "name='" + nameJSON + '\'' +
                ", parameters='" + parametersJSON + '\'' +
                ", timestamp='" + timestamp +
                '}';
    }
}
