/*
 * Holds one parsed ad page: the background image's name and pixel size, its links and an optional
 * animated scroll button name. Each link is either a fractional rectangle or an image, and the
 * sealed interfaces let `when` branches cover both kinds.
 */
package fi.selbenix.ads

import fi.selbenix.common.IntSize

internal data class NativePageConfig(
    val image: Image,
    val links: Collection<LinkLayer>,
    val animatedScrollButtonName: String?,
) {
    data class Image(
        val name: String,
        val size: IntSize,
    )

    sealed interface LinkLayer {
        val url: String

        sealed interface Rect : LinkLayer {
            val rect: DoubleRect
        }

        sealed interface Image : LinkLayer {
            val imageName: String
        }
    }

    /**
     * Rectangle coordinates are fractions of the page, each between 0 and 1.
     */
    data class LinkRect(
        override val url: String,
        override val rect: DoubleRect,
    ) : LinkLayer.Rect

    data class LinkImage(
        override val url: String,
        override val imageName: String,
    ) : LinkLayer.Image
}
