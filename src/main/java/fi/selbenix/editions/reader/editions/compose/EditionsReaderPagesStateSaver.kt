/*
 * Saves only the current position and whether the grid was showing. Everything else is rebuilt on
 * restore from the model, sizes, behavior, scope and image provider handed to the saver. restore
 * builds a fresh pages layout and, if the grid flag was set, switches it to a grid around the
 * saved position. It then creates a new state, whose init runs exactly as for a first creation.
 */
package fi.selbenix.editions.reader.editions.compose

import android.os.Build
import android.os.Bundle
import android.os.Parcelable

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.unit.IntSize

import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

internal class EditionsReaderPagesStateSaver internal constructor(
    private val model: EditionsReaderModel,
    private val toolbarHeight: Float,
    private val windowSize: IntSize,
    private val behavior: LazyLayoutBehavior,
    private val scope: CoroutineScope,
    private val imageProvider: EditionsReaderImageProvider,
) : Saver<EditionsReaderPagesState, Bundle> {
    override fun SaverScope.save(value: EditionsReaderPagesState): Bundle {
        val bundle = Bundle()
        // Stored as a Parcelable, so Position must implement it for the bundle to accept it.
        bundle.putParcelable("currentItem", value.currentPosition)
        // Any mode other than Grid, including a running transition, saves false and comes back in
        // pages layout.
        bundle.putBoolean("restoreGrid", value.mode == LayoutTransition.State.Grid)
        return bundle
    }

    override fun restore(value: Bundle): EditionsReaderPagesState {
        // API 33+ has a typed getParcelable. Older APIs need the deprecated untyped call plus a
        // safe cast. A missing or mistyped value falls back to the first content id.
        val position = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value.getParcelable("currentItem", Position::class.java)
        } else {
            @Suppress("DEPRECATION", "MaxLineLength")
            value.getParcelable<Parcelable>("currentItem") as? Position
        } ?: Position(model.contentIds.first())
        // A missing key reads as false, giving the pages layout.
        val fallbackToGridOnRestore = value.getBoolean("restoreGrid", false)

        var initLayoutInfo = LayoutInfo(
            toolbarHeight = toolbarHeight,
            swiperSize = windowSize,
            model = model,
        )

        if (fallbackToGridOnRestore) {
            // Laid out with the window size captured when the saver was built, not a freshly
            // measured one.
            initLayoutInfo = initLayoutInfo.layoutInfoGrid(position)
        }

        return EditionsReaderPagesState(
            currentPosition = position,
            layoutInfo = initLayoutInfo,
            behavior = behavior,
            scope = scope,
            imageProvider = imageProvider,
        )
    }
}
