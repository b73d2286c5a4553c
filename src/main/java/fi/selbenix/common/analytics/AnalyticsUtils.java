/*
 * Maps a display's pixel size to an orientation, and maps that orientation to the label sent with
 * analytics. It also stores or clears the IAB consent string in the legacy shared preferences.
 */
package fi.selbenix.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;

import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

public class AnalyticsUtils {
    public static String getAnalyticsOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (orientation == Orientation.LANDSCAPE) {
            return "landscape";
        } else {
            return "unknown";
        }
    }

    /**
     * A null display leaves the point at 0 by 0, so it falls through to INVALID, as a square size
     * does. For example, 1080 by 2340 gives PORTRAIT. getAnalyticsOrientation turns INVALID into
     * "unknown".
     */
    public static Orientation getOrientationFromResolution(Display display) {
        Point size = new Point();

        if (display != null) {
            display.getSize(size);
        }

        if (size.x > size.y) {
            return Orientation.LANDSCAPE;
        }
        if (size.x < size.y) {
            return Orientation.PORTRAIT;
        }
        return Orientation.INVALID;
    }

    // Stores the IAB consent string in the legacy preferences, or removes it when null
    public static void setIabConsentString(Context context, String iabConsentString) {
        SharedPreferences prefs = AndroidVersionUtils.legacyPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (iabConsentString != null) {
            editor.putString("IABTCF_TCString", iabConsentString);
        } else {
            editor.remove("IABTCF_TCString");
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this call does not block.
        editor.apply();
    }

}
