package fi.selbenix.editions.reader.model;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The issue variants this device can show, best first: the image ones, then the MDF one ("md"), which
 * the Compose reader reads (the MDF renderer is a stand-in in this build).
 */
public class VariantConfigurator {
    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        if (context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            return new String[] {"hd", "sd", "md"};
        }
        return new String[] {"sd", "md"};
    }
}
