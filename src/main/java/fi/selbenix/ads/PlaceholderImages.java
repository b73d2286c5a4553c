/*
 * Loads a per-ad fallback image from disk and works out where to draw it. getPlaceholderImage asks
 * getPlaceholderImageFile for a file in the ad's own subdirectory named default-portrait or
 * default-landscape, with a png, jpg or jpeg extension matched case-insensitively, then decodes
 * that file into a bitmap. getRectForDrawingPlaceholderImage does not depend on the loading and
 * only computes the geometry for a given bitmap and target rectangle.
 */
package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

class PlaceholderImages
{
    static Bitmap getPlaceholderImage(String aIdentifier, File adsDir, boolean isPortrait)
    {
        // A missing ad directory and a directory with no matching file both come back as null, so
        // the caller gets null rather than an exception.
        File imageFile = getPlaceholderImageFile(aIdentifier, adsDir, isPortrait);
        if (imageFile == null)
        {
            Log.warn("No placeholder image file found.");
            return null;
        }
        Log.info("Getting bitmap for '" + imageFile.getAbsolutePath() + "'.");
        Bitmap bitmap = null;
        FileInputStream inStream = null;
        BufferedInputStream bufferedInStream = null;
        try
        {
            try
            {
                inStream = new FileInputStream(imageFile.getAbsolutePath());
                bufferedInStream = new BufferedInputStream(inStream);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 stores each pixel in 2 bytes with no alpha channel, half the memory of
                // ARGB_8888, so any transparency in the image is lost.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeStream returns null for data it cannot decode, so this method can return
                // null even when the file exists.
                bitmap = BitmapFactory.decodeStream(bufferedInStream, null, options);
            }
            catch (FileNotFoundException ex)
            {
                Log.error(ex);
            }
        }
        finally
        {
            try
            {
                // The streams are closed in the finally block, so the file handle is released
                // whether decoding succeeded, failed or the file could not be opened.
                if (bufferedInStream != null)
                    bufferedInStream.close();
                if (inStream != null)
                    inStream.close();
            }
            catch (IOException ex)
            {
                Log.error(ex);
            }
        }
        return bitmap;
    }

    private static File getPlaceholderImageFile(String aIdentifier, File adsDir, boolean isPortrait)
    {
        String placeholderBase = isPortrait ? "default-portrait" : "default-landscape";
        String[] placeholderExtensions = new String[]{"png", "jpg", "jpeg"};
        // Do a case-insensitive search for the placeholder file name.
        File adDir = new File(adsDir, aIdentifier);
        if (!adDir.exists())
        {
            Log.warn("Ad directory does not exist: " + adDir.getAbsolutePath());
            return null;
        }
        String realImageFileName = null;
        // The first file in listing order whose lowercased name matches any base-plus-extension
        // pair wins. For example, "Default-Portrait.PNG" lowercases to "default-portrait.png" and
        // matches.
        for (File fileInDir : adDir.listFiles())
        {
            String fileInDirLower = fileInDir.getName().toLowerCase(Locale.US);
            for (int i = 0; i < placeholderExtensions.length; i++)
            {
                if (fileInDirLower.equals(placeholderBase + "." + placeholderExtensions[i]))
                {
                    // The real name is kept in its original case so that the returned File
                    // resolves on case-sensitive file systems.
                    realImageFileName = fileInDir.getName();
                    break;
                }
            }
            if (realImageFileName != null)
                break;
        }
        if (realImageFileName == null)
            return null;
        return new File(adDir, realImageFileName);
    }

    // Scales the bitmap to fill the target rect, keeping its aspect ratio, and centres it.
    public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect targetViewRect)
    {
        double widthRatio = (double)targetViewRect.width()/(double)bitmap.getWidth();
        double heightRatio = (double)targetViewRect.height()/(double)bitmap.getHeight();

        // Taking the larger ratio makes the scaled bitmap cover the whole target, overflowing it
        // on one axis instead of leaving bars.
        double ratio = Math.max(widthRatio, heightRatio);

        double bitmapViewWidth;
        double bitmapViewHeight;

        if (widthRatio > heightRatio)
        {
            bitmapViewWidth = targetViewRect.width();
            bitmapViewHeight = (double)bitmap.getHeight()*ratio;
        }
        else
        {
            bitmapViewWidth = (double)bitmap.getWidth()*ratio;
            bitmapViewHeight = targetViewRect.height();
        }

        // Example: a 400x300 target at (0,0) and a 200x200 bitmap give ratios 2 and 1.5, so ratio
        // is 2 and the size is 400x400. Then x = 0 and y = (300-400)/2 = -50, which gives
        // Rect(0,-50,400,350), extending past the target at top and bottom.
        int bitmapViewX = (int)(targetViewRect.left + (targetViewRect.width() - bitmapViewWidth)/2.0);
        int bitmapViewY = (int)(targetViewRect.top + (targetViewRect.height() - bitmapViewHeight)/2.0);

        return new Rect(bitmapViewX, bitmapViewY,
                (int)(bitmapViewX + bitmapViewWidth), (int)(bitmapViewY + bitmapViewHeight));
    }
}
