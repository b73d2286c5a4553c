/*
 * Creates one PuzzleController per crossword in the page model, adds each controller's view to a
 * container, and routes appearance, layout, taps and focus to those controllers. The controllers
 * list is filled only by setContainerView, so the other calls do nothing until it runs.
 * Controllers report focus and first input back through the listener methods, and the other
 * controllers lose focus when one gains it.
 */
package fi.selbenix.editions.reader.editions.compose

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel
import fi.selbenix.editions.reader.crosswords.PuzzleController
import fi.selbenix.editions.reader.crosswords.PuzzleStore
import fi.selbenix.editions.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.editions.reader.editions.Page
import java.io.File
import java.util.concurrent.Executors

class ComposePuzzleManager(
    private val page: Page,
    private val model: CrosswordsPageModel,
    private val storagePath: String,
    private val keyboardController: SoftwareKeyboardController?,
    private val didStartFillingCrossword: () -> Unit,
) : PuzzleController.PuzzleControllerListener {
    private var viewContainer: PuzzlesViewContainer? = null
    private val controllers = ArrayList<PuzzleController>()
    /**
     * One thread is shared by every PuzzleStore, so their file tasks run one at a time in the
     * order they are submitted.
     */
    private val fileSystemExecutor = Executors.newSingleThreadExecutor()

    internal fun setContainerView(context: Context, view: PuzzlesViewContainer) {
        // Drops any earlier container and controllers so a repeated call does not add a second
        // set.
        invalidate()
        this.viewContainer = view

        model.crosswords.forEach { crossword ->
            val storagePath = File(storagePath, crossword.id + page.id).absolutePath
            val puzzleStore =
                PuzzleStore(storagePath, fileSystemExecutor, UiThreadExecutor)
            PuzzleController(
                context,
                crossword,
                1f,
                puzzleStore,
                false,
            ).let { controller ->
                controller.setListener(this)
                controllers.add(controller)
                viewContainer?.addView(controller.view)
            }
        }
    }

    fun invalidate() {
        viewContainer = null
        controllers.clear()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        controllers.forEach { otherController ->
            if (controller !== otherController) {
                otherController.clearFocus()
            }
        }
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        didStartFillingCrossword()
    }

    // region - Jetpack Compose support
    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    fun updatePuzzlesLayouts(contentSize: IntSize) {
        controllers.forEach { controller ->
            controller.layoutView(contentSize, page.size)
        }
    }

    fun clearFocus() {
        controllers.forEach { it.clearFocus() }
        // With a null keyboardController, only focus is cleared.
        keyboardController?.hide()
    }

    fun handleTap(location: Offset) {
        // The first controller whose view contains the point takes the tap, and the return skips
        // clearFocus; a tap outside every view clears all focus.
        controllers.firstOrNull { controller ->
            controller.view.containsPoint(location)
        }?.let { controller ->
            controller.view.handleTap(location)
            return
        }

        clearFocus()
    }
    // endregion
}
