package fi.selbenix.editions.reader.rendering;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Draws MDF pages (vector page description plus shared bitmap and text stores) in the native
 * library maggio_native, which IssueRenderingLifecycle loads.
 */
public class MDFPageRenderer {
    public static native Bitmap renderPage(InputStream mdfFile, InputStream bitmapStoreFile, InputStream textStoreFile,
                                           String issueContentsDir, int width, int height, boolean alwaysOpaque);

    /** The page as 8 x 8 tiles in row order. */
    public static native Bitmap[] renderTiledPage(InputStream mdfFile, InputStream bitmapStoreFile, InputStream textStoreFile,
                                                  String issueContentsDir, int width, int height, boolean alwaysOpaque);

    /** The page as tileSize x tileSize tiles in row order. */
    public static native Bitmap[] renderTiledPage2(InputStream mdfFile, InputStream bitmapStoreFile, InputStream textStoreFile,
                                                   String issueContentsDir, int width, int height, boolean alwaysOpaque, int tileSize);
}
