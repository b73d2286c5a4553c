package fi.selbenix.common.analytics;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

import java.util.Map;

/**
 * A class dedicated to replacing context specific data in url beacons with placeholders like __CONTEXT__.
 *
 * Opaque URLs and URLs that do not have query parameters
 * are returned unchanged.
 */
public class UrlAnalyticsDecorator {

    @NonNull
    AnalyticsContextProvider mContextProvider;

    public UrlAnalyticsDecorator(@NonNull AnalyticsContextProvider contextProvider) {
        mContextProvider = contextProvider;
    }

    @NonNull
    public String decorateUrl(@NonNull String url) {
        // Opaque URLs such as "mailto:a@b" have no hierarchical query to scan, so they go back
        // untouched.
        Uri uri = Uri.parse(url);
        // Ignore the URLs that don't have query parameters
        if (uri == null || uri.isOpaque()) {
            return url;
        }
        String query = uri.getQuery();
        if (query == null || query.isEmpty()) {
            return url;
        }

        // The URL is rebuilt without its query, then each parameter is appended again in the order
        // getQueryParameterNames() gives.
        Uri.Builder builder = new Uri.Builder()
                .scheme(uri.getScheme())
                .authority(uri.getAuthority())
                .path(uri.getPath())
                .fragment(uri.getFragment());

        if (builder == null)
            return url;

        // The rebuilt URL is used only when some value was replaced; otherwise the input string
        // comes back byte for byte, with its original encoding.
        boolean urlChanged = false;
        Map<String, Object> context = mContextProvider.analyticsContext();

        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter returns only the first value, so "a=1&a=2" becomes "a=1" when the
            // URL is rebuilt.
            String originalValue = uri.getQueryParameter(name);
            String value = replaceValueIfItIsAPlaceholder(originalValue, context);
            // A placeholder with no context entry becomes "", which still counts as a change.
            if ((originalValue != null && value != null) && !originalValue.equals(value))
                urlChanged = true;
            builder.appendQueryParameter(name, value);
        }

        if (urlChanged) {
            try {
                url = builder.build().toString();
            } catch (Exception e) {
                //Suppress the exception. Return the original url
            }
        }
        return url;
    }

    @Nullable
    private static String replaceValueIfItIsAPlaceholder(@Nullable String value, @NonNull Map<String, Object> context) {
        if (value == null)
            return null;

        if (value.isEmpty())
            return "";

        //Check for a placeholder that looks like __SOMETHING__
        if (value.matches("__.+__")) {
            //Stripping the leading and traling `__` by using substring
            Object replacement = context.get(value.substring(2, value.length() - 2));
            if (replacement != null)
                return replacement.toString();
            return "";
        }

        return value;
    }


}
