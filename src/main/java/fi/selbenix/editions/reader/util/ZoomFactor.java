package fi.selbenix.editions.reader.util;

import android.content.Context;

/**
 * How far pages may be zoomed when the issue does not say: the screen density, at least 2 and at
 * most 4.
 */
public class ZoomFactor {
    public static float zoomFactor(Context context) {
        return Math.max(2f, Math.min(4f, context.getResources().getDisplayMetrics().density));
    }
}
