/*
 * Image layer that adds nothing to BaseImageLayer, built from a context and an image file.
 */
package fi.selbenix.ads

import android.content.Context
import java.io.File

class NativeSmallImageLayer(context: Context, imageFile: File) : BaseImageLayer(context, imageFile)
