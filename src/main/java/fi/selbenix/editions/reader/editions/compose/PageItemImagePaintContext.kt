package fi.selbenix.editions.reader.editions.compose

import android.graphics.Paint

/** The paint a page item draws its bitmaps with, filtered so scaled pages stay smooth. */
internal class PageItemImagePaintContext {
    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
}
