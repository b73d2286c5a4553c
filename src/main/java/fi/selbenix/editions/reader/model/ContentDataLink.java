package fi.selbenix.editions.reader.model;

import android.graphics.RectF;

import java.net.URL;

/**
 * A tappable area of a page, in page units, and the address it opens.
 */
public class ContentDataLink {
    private RectF mArea;
    private URL mURL;

    public RectF getArea() {
        return mArea;
    }

    public void setArea(RectF area) {
        mArea = area;
    }

    public URL getUrl() {
        return mURL;
    }

    public void setURL(URL url) {
        mURL = url;
    }
}
