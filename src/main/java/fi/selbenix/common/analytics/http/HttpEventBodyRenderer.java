/*
 * Turns an HTTP analytics event's body into UTF-8 request bytes according to its output mode. TEXT
 * and JSON bodies go through the shared mustache renderer as one template each, the JSON one with
 * its JSON flag set. FORM bodies render each body parameter separately and join them as key=value
 * pairs with encoded values.
 */
package fi.selbenix.common.analytics.http;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.HashMap;

class HttpEventBodyRenderer {

    @Nullable
    public static byte[] renderEventBody(@NonNull HttpAnalyticsEvent httpEvent, @NonNull HashMap<String, Object> context) {
        String value = null;
        HttpAnalyticsEvent.OutputMode outputMode = httpEvent.getOutputMode();
        if (outputMode == HttpAnalyticsEvent.OutputMode.TEXT) {
            value = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpEvent.getBody(), context, false);
        } else if (outputMode == HttpAnalyticsEvent.OutputMode.JSON) {
            value = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(httpEvent.getBodyJson(), context, true);
        } else if (outputMode == HttpAnalyticsEvent.OutputMode.FORM) {
            // Any other output mode leaves value null, so the method returns null and the request
            // carries no body.
            value = renderBody(httpEvent, context);
        }

        // Return the value if it is non-null; otherwise leave body empty
        byte[] result = null;
        if (value != null) {
            result = value.getBytes(Charset.forName("UTF-8"));
        }
        return result;
    }

    @NonNull
    private static String renderBody(@NonNull HttpAnalyticsEvent httpEvent, @NonNull HashMap<String, Object> context) {
        String renderedBody = "";

        boolean notFirst = false;
        // Pairs are joined with & in the map's iteration order. Only values pass through
        // Uri.encode and keys go in as written, so {a: "x y"} gives a=x%20y.
        for (String key : httpEvent.getBodyParameters().keySet()) {
            String renderedValue = Uri.encode(renderValue(httpEvent.getBodyParameters(), context, key));
            renderedBody += (notFirst ? "&" : "") + key + "=" + renderedValue;
            notFirst = true;
        }

        return renderedBody;
    }

    @NonNull
    private static String renderValue(@NonNull HashMap<String, String> bodyParameters, @NonNull HashMap<String, Object> context, @NonNull String key) {
        String value = bodyParameters.get(key);
        return HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, context, false);
    }
}
