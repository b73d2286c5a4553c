package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;

/**
 * A rendered page of width x height, as divider x divider tiles in row order (one bitmap when
 * the divider is 1).
 */
public class TiledBitmap {
    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;
    public final int divider;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    /** Bytes held, for the cache's budget. */
    public int sizeOf() {
        int size = 0;
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) size += bitmap.getByteCount();
        }
        return size;
    }
}
