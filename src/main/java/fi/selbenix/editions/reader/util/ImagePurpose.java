package fi.selbenix.editions.reader.util;

/**
 * A render request's purpose as bit flags; the lowest bit marks thumbnail size.
 */
public class ImagePurpose {
    private static final int SIZE_THUMBNAIL = 1;

    public static boolean isSizeThumbnail(int purpose) {
        return (purpose & SIZE_THUMBNAIL) != 0;
    }

    public static int withSizeNormal(int purpose) {
        return purpose & ~SIZE_THUMBNAIL;
    }

    public static int withSizeThumbnail(int purpose) {
        return purpose | SIZE_THUMBNAIL;
    }

    public static String toString(int purpose) {
        return (isSizeThumbnail(purpose) ? "thumbnail" : "normal") + "(" + purpose + ")";
    }
}
