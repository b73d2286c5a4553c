/*
 * An image layer that also implements NativeLinkLayer and loads its image as BaseImageLayer does.
 */
package fi.selbenix.ads

import android.content.Context
import java.io.File

class NativeImageLinkLayer(context: Context, imageFile: File) : BaseImageLayer(context, imageFile), NativeLinkLayer
