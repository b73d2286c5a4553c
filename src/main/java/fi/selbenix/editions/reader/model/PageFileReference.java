package fi.selbenix.editions.reader.model;

import org.json.JSONObject;

/**
 * Where a page's pixels come from inside the issue: an image file (JPEG, PNG or AVIF), or an MDF
 * file with its bitmap and text stores for the native renderer. Paths are relative to the issue's
 * file source.
 */
public class PageFileReference {
    public enum PageFileReferenceType { IMAGE, MDF }

    private final PageFileReferenceType mType;
    private final String mFilePath;
    private final String mMdfPath;
    private final String mBitmapStorePath;
    private final String mTextStorePath;

    PageFileReference(String filePath) {
        this(PageFileReferenceType.IMAGE, filePath, null, null, null);
    }

    private PageFileReference(PageFileReferenceType type, String filePath, String mdfPath, String bitmapStorePath, String textStorePath) {
        mType = type;
        mFilePath = filePath;
        mMdfPath = mdfPath;
        mBitmapStorePath = bitmapStorePath;
        mTextStorePath = textStorePath;
    }

    /** An "mdf" attribute makes the reference MDF; otherwise "image" names the file. */
    static PageFileReference fromJSON(JSONObject json) {
        String mdf = json.optString("mdf", null);
        if (mdf == null) {
            return new PageFileReference(json.optString("image", null));
        }
        return new PageFileReference(PageFileReferenceType.MDF, null, mdf,
                json.optString("bitmapStore", null), json.optString("textStore", null));
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    /** Null for MDF pages. */
    public String getFilePath() {
        return mFilePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }
}
