/*
 * Holds one shared composable lambda that draws the grid_button drawable as a plain image.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import fi.selbenix.editions.R

@Suppress("ktlint:standard:class-naming")
object ComposableSingletonsEditionsReaderPages {
    /**
     * A null contentDescription leaves the image without a description for accessibility services.
     */
    internal val lambda1: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.grid_button),
            contentDescription = null
        )
    }
}
