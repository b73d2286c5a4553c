/*
 * A link area stored as fractions of an image rectangle, which can be tested against a touch
 * point.
 */
package fi.selbenix.ads;

import android.graphics.Point;
import android.graphics.Rect;

class NativeLinkRectLayer implements NativeLinkLayer {
    private final String mUrl;
    private final DoubleRect mRect;

    NativeLinkRectLayer(String url, DoubleRect rect) {
        mUrl = url;
        mRect = rect;
    }

    /**
     * Returns true for any point when imageRect is null. Example: imageRect (100,0,500,400) with
     * fractions x 0.5, y 0.25, w 0.25, h 0.5 gives (300,100,400,300); the right and bottom edges
     * are excluded.
     */
    boolean pointIntersects(Point point, Rect imageRect) {
        if (imageRect == null) return true;

        int l = (int) (imageRect.left + (imageRect.width() * mRect.getX()));
        int t = (int) (imageRect.top + (imageRect.height() * mRect.getY()));
        int r = (int) (l + (imageRect.width() * mRect.getWidth()));
        int b = (int) (t + (imageRect.height() * mRect.getHeight()));

        Rect scaledRect = new Rect(l, t, r, b);

        return scaledRect.contains(point.x, point.y);
    }

    public String getURL() {
        return mUrl;
    }
} // NativeLinkRectLayer
