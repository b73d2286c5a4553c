package fi.selbenix.editions.reader.model.view;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.model.Size;

public class DisplayEnvironment {

    private final float mDeviceDpi;
    private final float mMaxZoomedRenderScaleFactor;
    private final Size mScreenPortraitSize;
    private final Size mScreenLandscapeSize;

    public DisplayEnvironment(int screenPortraitWidthPx, int screenPortraitHeightPx,
                              int screenLandscapeWidthPx, int screenLandscapeHeightPx,
                              long maxMemoryBytes, float deviceDpi) {
        mScreenPortraitSize = new Size(screenPortraitWidthPx, screenPortraitHeightPx);
        mScreenLandscapeSize = new Size(screenLandscapeWidthPx, screenLandscapeHeightPx);
        mDeviceDpi = deviceDpi;
        // Only the portrait size feeds the memory budget. The result is a whole number from 1 to
        // 8.
        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(mScreenPortraitSize,
                maxMemoryBytes);
        Log.debug("Max zoomed render scale factor: " + mMaxZoomedRenderScaleFactor + ", based on max " +
                "memory: " + (maxMemoryBytes / 1024L / 1024L));
    }

    /* Public interface */

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    /**
     * When pageSize is given, screenSize must be non-null too. Example: a 595 pt wide page is
     * about 8.26 in, and a 1080 px screen at 420 dpi is about 2.57 in, so the factor is about 3.2,
     * times the page's own factor.
     */
    public float getMaxZoomedViewScaleFactor(float pageMaxZoomedViewScaleFactor, Size pageSize, Size screenSize, float defaultMaxZoomedViewScaleFactor) {
        if (pageSize != null) {
            // Scale so that the page (in points, 72 per inch) is shown at its physical size on
            // this screen, multiplied by the page's own zoom factor when one is given.
            float pageWidthInInches = pageSize.width / 72.0f;
            float screenWidthInInches = screenSize.width / mDeviceDpi;
            float pageScaleFactor = pageMaxZoomedViewScaleFactor > 0 ? pageMaxZoomedViewScaleFactor : 1.0f;
            return pageWidthInInches / screenWidthInInches * pageScaleFactor;
        } else {
            // Without a page size, use the page's own maximum zoom, or the given default if it
            // has none.
            float maxZoomedViewScaleFactor = pageMaxZoomedViewScaleFactor;
            // The negated comparison sends NaN, as well as zero and negatives, to the default.
            if (!(maxZoomedViewScaleFactor > 0)) {
                maxZoomedViewScaleFactor = defaultMaxZoomedViewScaleFactor;
            }
            return maxZoomedViewScaleFactor;
        }
    }

    public float getMaxZoomedRenderScaleFactor(float pageMaxZoomedViewScaleFactor,
                                               Size pageSize,
                                               Size screenSize,
                                               float defaultMaxZoomedViewScaleFactor) {
        // Caps the view factor at the factor the memory budget allows.
        return Math.min(
                mMaxZoomedRenderScaleFactor,
                getMaxZoomedViewScaleFactor(pageMaxZoomedViewScaleFactor, pageSize, screenSize, defaultMaxZoomedViewScaleFactor)
        );
    }

    /* Internal */

    private static float calculateMaxZoomedRenderScaleFactor(Size fullscreenSize, long maxMemoryBytes) {
        // Two thirds of the available memory may be used for four screen-size buffers plus two
        // buffers at the maximum zoom scale; the rest is left for everything else.
        final float workingMemoryFraction = 2.0f / 3.0f;
        long maxTileBufferMemoryBytes = (long) (maxMemoryBytes * workingMemoryFraction);

        final int minScaleFactor = 2;
        final int maxScaleFactor = 8;
        // Example: a 1080x1920 screen buffer is 4,147,200 bytes, so four are 16,588,800. With 256
        // MiB the budget is about 179,000,000. Factor 4 needs 16,588,800 + 2*66,355,200 =
        // 149,299,200 and fits. Factor 5 needs 223,948,800 and doesn't, so 4 is returned. If
        // factor 2 already doesn't fit, 1 is returned.
        for (int maxZoomedScaleFactor = minScaleFactor;
             maxZoomedScaleFactor <= maxScaleFactor;
             ++maxZoomedScaleFactor) {

            int pageSliceSizeBytes = calculateImageByteSize(fullscreenSize, 1.0f);
            int pageDisplaySliceSizeBytes = 4 * pageSliceSizeBytes;

            int maxZoomedSliceSizeBytes =
                    calculateImageByteSize(fullscreenSize, maxZoomedScaleFactor * 1.0f);

            long totalBufferMemoryRequiredBytes =
                    pageDisplaySliceSizeBytes + 2*maxZoomedSliceSizeBytes;

            if (totalBufferMemoryRequiredBytes > maxTileBufferMemoryBytes) {
                // Note: This uses the previous max zoomed view scale factor (i.e. the one that
                // does *not* exceed the maximum).
                return maxZoomedScaleFactor - 1;
            }
        }

        // Reached only when even factor 8 fits the budget.
        return 8.0f;
    }

    private static int calculateImageByteSize(Size size, float scaleFactor) {
        // Two bytes per pixel. Width and height are both scaled, so the size grows with the square
        // of the factor.
        return (int) (size.width * scaleFactor *
                (size.height * scaleFactor) *
                2);
    }
}
