/*
 * Holds process-wide rendering switches and the device limits that decide how large a bitmap may
 * be. The reader's constructor stores the low-memory flag and display size through setDeviceInfo,
 * and init records the canvas's maximum bitmap size the first time it is called. getMaxBitmapSize
 * falls back to an EGL query while the canvas limits are still unknown, and isWithinMaxDimensions
 * combines both limits.
 */
package fi.selbenix.editions.reader;

import android.graphics.Canvas;

import androidx.annotation.NonNull;

import fi.selbenix.editions.reader.util.DisplayResolution;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public interface EditionsReaderGlobals
{
    boolean DEBUG = false;
    boolean DEBUG_WRITE_PAGE_NUMBER_TO_BITMAP = false;
    boolean ENABLE_BITMAP_CACHING = true;
    boolean RECYCLE_BITMAPS = true;
    int TILE_SIZE_DIVIDER = 8;
    int LEGACY_TILE_SIZE_DIVIDER = 2;

    class CANVAS
    {
        public static int MAX_BITMAP_WIDTH = 0;
        public static int MAX_BITMAP_HEIGHT = 0;
        public static int MAX_TEXTURE_SIZE = 0;

        private static boolean sIsLowMemoryDevice = false;
        private static DisplayResolution sDisplayResolution = null;

        /**
         * Only MAX_BITMAP_WIDTH is checked, as init sets width and height together.
         */
        public static boolean isInitialized() {
            return MAX_BITMAP_WIDTH != 0;
        }

        public static void setDeviceInfo(
                final boolean isLowMemoryDevice,
                @NonNull final DisplayResolution displayResolution)
        {
            sIsLowMemoryDevice = isLowMemoryDevice;
            sDisplayResolution = displayResolution;
        }

        /**
         * Only the first call with a width still at zero records the limits; later canvases are
         * ignored.
         */
        public static void init(final Canvas canvas) {
            if (MAX_BITMAP_WIDTH == 0) {
                // Resolve the maximum bitmap size from the canvas once.
                MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
                MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            }
        }

        /*
        If using Canvas based methods, this is the max width or max height for the bitmap.
        If using GL based methods, this is the max width and height for the bitmap.
         */
        public static int getMaxBitmapSize() {
            if (isInitialized()) {
                return MAX_BITMAP_WIDTH;
            }
            return getMaxTextureSize();
        }

        /**
         * Returns MAX_TEXTURE_SIZE when it is non-zero; otherwise it opens the default EGL display
         * and takes the largest pbuffer width over all configs.
         */
        private static int getMaxTextureSize() {
            if (MAX_TEXTURE_SIZE != 0) {
                return MAX_TEXTURE_SIZE;
            }

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(display, version);
            int[] totalConfigurations = new int[1];
            // The first call, with a null array, only reports how many configs exist, so the array
            // can be sized before the second call fills it.
            egl.eglGetConfigs(display, null, 0, totalConfigurations);
            EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
            int[] textureSize = new int[1];
            int maximumTextureSize = 0;

            for (int i = 0; i < totalConfigurations[0]; i++) {
                egl.eglGetConfigAttrib(display, configurationsList[i],
                        EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
                if(maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0];
                }
            }

            // Terminating the display releases the EGL connection opened by eglInitialize above.
            egl.eglTerminate(display);
            return maximumTextureSize;
        }

        /**
         * On low-memory devices a size is rejected when both its width and height exceed the
         * portrait screen, or both exceed the landscape screen. For example, with a 1080x1920
         * portrait screen, 1200x2000 is rejected, while 1200x1000 goes on to the bitmap limit
         * check.
         */
        public static boolean isWithinMaxDimensions(int width, int height) {
            if (sIsLowMemoryDevice && sDisplayResolution != null) {
                boolean tileFitsWithinOneDimensionPortrait =
                        width > sDisplayResolution.portraitScreenWidth &&
                        height > sDisplayResolution.portraitScreenHeight;
                boolean tileFitsWithinOneDimensionLandscape =
                        width > sDisplayResolution.landscapeScreenWidth &&
                        height > sDisplayResolution.landscapeScreenHeight;
                if(tileFitsWithinOneDimensionPortrait ||
                   tileFitsWithinOneDimensionLandscape) {
                    return false;
                }
            }
            // While init has not run, both limits are zero and any size passes this check.
            return
                    (MAX_BITMAP_WIDTH == 0 && MAX_BITMAP_HEIGHT == 0) ||
                    (width <= MAX_BITMAP_WIDTH && height <= MAX_BITMAP_HEIGHT);
        }
    }
}
