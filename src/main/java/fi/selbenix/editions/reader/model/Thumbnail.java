/*
 * Holds a thumbnail's size and its image file reference. The reference starts as an image
 * reference with a null path until setFilePath replaces it.
 */
package fi.selbenix.editions.reader.model;

/**
 * A ready-made smaller image of a page orientation.
 */
public class Thumbnail {
    private Size mSize;
    private PageFileReference mFileReference = new PageFileReference((String) null);

    public Size getSize() {
        return mSize;
    }

    public void setSize(Size size) {
        mSize = size;
    }

    public PageFileReference getFileReference() {
        return mFileReference;
    }

    void setFilePath(String filePath) {
        mFileReference = new PageFileReference(filePath);
    }
}
