package fi.selbenix.ads;

import java.io.File;

/**
 * Where the downloaded mraid.js of an SDK version is kept: <baseDir>/<version><suffix>.
 */
class MraidFiles {
    private final File mMraidFile;

    MraidFiles(File baseDir, String version, String suffix) {
        mMraidFile = new File(baseDir, version + suffix);
    }

    File getMraidFile() {
        return mMraidFile;
    }
}
