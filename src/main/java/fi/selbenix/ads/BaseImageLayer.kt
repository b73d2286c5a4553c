/*
 * An image view that starts loading its bitmap from a file as soon as it is built. The load runs
 * in a coroutine on Scopes.main, decodes inside CoroutineContexts.fs and then sets the bitmap. Its
 * Job is kept in loadJob so that dispose can cancel an unfinished load and clear the image.
 */
package fi.selbenix.ads

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.appcompat.widget.AppCompatImageView
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import java.io.File
import kotlinx.coroutines.Job

open class BaseImageLayer(context: Context, imageFile: File) : AppCompatImageView(context), NativeContentLayer {
    /**
     * Set from the value loadImage returns in init, and reset to null by dispose.
     */
    private var loadJob: Job? = null

    init {
        loadImage(imageFile)
    }

    /**
     * Cancels any in-progress image load and clears the image.
     */
    override fun dispose() {
        setImageDrawable(null)
        loadJob?.cancel()
        loadJob = null
    }

    private fun loadImage(imageFile: File): Job = Scopes.main.launchWithOuterScope {
        var bitmap: Bitmap? = null

        // If the file is missing, bitmap stays null, so setImageBitmap clears the view rather than
        // keeping an old image.
        if (imageFile.exists()) {
            // The source image is treated as 480dpi and scaled to the screen's density.
            bitmap = withOuterScopeContext(CoroutineContexts.fs) {
                val options = BitmapFactory.Options().apply {
                    // On a 240dpi screen this scales by 240/480, so a 960px-wide file decodes to
                    // 480px.
                    inDensity = 480
                    inTargetDensity = resources.displayMetrics.densityDpi
                }
                BitmapFactory.decodeFile(imageFile.absolutePath, options)
            }
        }

        setImageBitmap(bitmap)
        // Asks for a new layout so the view can size itself to the bitmap that was just set.
        requestLayout()
    }.also {
        loadJob = it
    }
}
