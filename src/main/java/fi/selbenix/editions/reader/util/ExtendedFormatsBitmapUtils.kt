/*
 * Routes image decoding by file extension: paths ending in .avif go to native JNI decoders, and
 * all others go to BitmapUtils. Callers can read dimensions first with decodeSizeFromBitmapStream
 * and then decode a sampled bitmap for the requested size.
 */
@file:JvmName("ExtendedFormatsBitmapUtils")

package fi.selbenix.editions.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.cache.BitmapUtils
import fi.selbenix.editions.reader.cache.ImageCache
import java.io.IOException
import java.io.InputStream

@Throws(IOException::class)
fun decodeSizeFromBitmapStream(filePath: String, inputStream: InputStream): IntSize {
    return if (isAvif(filePath)) {
        decodeAVIFSize(inputStream)
    } else {
        BitmapUtils.decodeSizeFromBitmapStream(inputStream)
    }
}

fun avifDecodeSampledBitmapFromStream(filePath: String, inputStream: InputStream, reqWidth: Int, reqHeight: Int): Bitmap? {
    // Returns null for non-AVIF paths, so callers must provide their own fallback for other
    // formats.
    return if (isAvif(filePath)) {
        val inPreferredConfig = Bitmap.Config.RGB_565
        try {
            decodeAVIF(inputStream, reqWidth, reqHeight, inPreferredConfig.ordinal)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    } else {
        null
    }
}

fun decodeSampledBitmapFromStream(filePath: String, inputStream: InputStream, reqWidth: Int, reqHeight: Int, cache: ImageCache, optionsTemplate: BitmapFactory.Options?): Bitmap? {
    return if (isAvif(filePath)) {
        // The template's inPreferredConfig is used for AVIF, falling back to RGB_565, and is
        // passed to native code as its enum ordinal.
        val inPreferredConfig = optionsTemplate?.inPreferredConfig ?: Bitmap.Config.RGB_565
        try {
            decodeAVIF(inputStream, reqWidth, reqHeight, inPreferredConfig.ordinal)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    } else {
        BitmapUtils.decodeSampledBitmapFromFile(inputStream, reqWidth, reqHeight, cache, optionsTemplate)
    }
}

fun isAvif(filePath: String): Boolean {
    // The check is case-sensitive, so a name ending in .AVIF takes the BitmapUtils path.
    return filePath.endsWith(".avif")
}

external fun decodeAVIF(inputStream: InputStream, width: Int, height: Int, colorConfig: Int): Bitmap?

external fun decodeAVIFSize(inputStream: InputStream): IntSize
