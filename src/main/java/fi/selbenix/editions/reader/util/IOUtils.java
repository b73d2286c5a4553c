package fi.selbenix.editions.reader.util;

import androidx.core.util.AtomicFile;

import java.io.FileOutputStream;

public class IOUtils {
    /** Abandons an atomic write, ignoring a missing stream or any error on the way. */
    public static void failSilently(AtomicFile file, FileOutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            file.failWrite(stream);
        } catch (Exception ignored) {
        }
    }
}
