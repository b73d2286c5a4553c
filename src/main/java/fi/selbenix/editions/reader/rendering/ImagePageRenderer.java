package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a decoded page image at exactly width x height.
 */
public class ImagePageRenderer {
    /** With alwaysOpaque, transparent parts show white and the result has no alpha. */
    public static Bitmap renderPage(Bitmap bitmap, int width, int height, boolean alwaysOpaque) {
        Bitmap page = Bitmap.createBitmap(width, height, alwaysOpaque ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        if (alwaysOpaque) {
            canvas.drawColor(Color.WHITE);
        }
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return page;
    }
}
