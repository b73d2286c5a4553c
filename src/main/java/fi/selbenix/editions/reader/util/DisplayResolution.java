package fi.selbenix.editions.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * The screen's size in pixels as held in each orientation.
 */
public class DisplayResolution {
    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    /** Without a display, the context's display metrics are used. */
    public DisplayResolution(Display display, Context context) {
        Point size = new Point();
        if (display != null) {
            display.getRealSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        portraitScreenWidth = landscapeScreenHeight = Math.min(size.x, size.y);
        portraitScreenHeight = landscapeScreenWidth = Math.max(size.x, size.y);
    }
}
