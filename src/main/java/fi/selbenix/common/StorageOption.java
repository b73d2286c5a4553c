package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the SDK keeps its data: the app's internal files or its files on external storage.
 */
public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * The app's files directory on external storage, or null when none is mounted.
     */
    public static File sdCardFilesDir(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return context.getExternalFilesDir(null);
    }
}
