package fi.selbenix.editions.reader.model;

import fi.selbenix.common.IntSize;

/**
 * A width and height in points or pixels, as the caller uses it.
 */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Rounded to whole pixels. */
    public IntSize getIntSize() {
        return new IntSize(Math.round(width), Math.round(height));
    }

    @Override
    public String toString() {
        return "Size{" + width + "x" + height + "}";
    }
}
