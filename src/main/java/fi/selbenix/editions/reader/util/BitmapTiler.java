package fi.selbenix.editions.reader.util;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Cuts an image of width x height into tiles of tileWidth x tileHeight, row by row; the last tile
 * of a row or column also takes the remainder, so 1001 wide in tiles of 500 gives two columns.
 */
public class BitmapTiler {
    private final int mWidth;
    private final int mHeight;
    private final int mTileWidth;
    private final int mTileHeight;

    public BitmapTiler(int width, int height, int tileWidth, int tileHeight) {
        mWidth = width;
        mHeight = height;
        mTileWidth = tileWidth;
        mTileHeight = tileHeight;
    }

    public ArrayList<Rect> allTiles() {
        ArrayList<Rect> tiles = new ArrayList<>();
        int columns = Math.max(1, mWidth / mTileWidth);
        int rows = Math.max(1, mHeight / mTileHeight);
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                tiles.add(new Rect(column * mTileWidth, row * mTileHeight,
                        column == columns - 1 ? mWidth : (column + 1) * mTileWidth,
                        row == rows - 1 ? mHeight : (row + 1) * mTileHeight));
            }
        }
        return tiles;
    }
}
