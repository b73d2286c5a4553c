package fi.selbenix.editions.reader.model;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The issue variants this device can show, best first. Image variants only: the MDF renderer
 * (variants m...) is not part of this build.
 */
public class VariantConfigurator {
    public static String[] buildPrioritizedSupportedVariantsList(Context context) {
        if (context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            return new String[] {"hd", "sd"};
        }
        return new String[] {"sd"};
    }
}
