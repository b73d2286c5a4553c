/*
 * Builds and runs the puzzle overlays for one page: each puzzle gets a PuzzleController backed by
 * its own PuzzleStore file, all controller views go into one PuzzlesViewContainer, and that
 * container is attached to the host SpreadView as an auxiliary view. The host then calls
 * updateLayout to size and scale the container, puzzlesDidAppear when shown and invalidate when
 * done. Controllers report back through the listener methods, which keep focus on at most one
 * controller and pass the first typed character up through the callback.
 */
package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.reader.model.Size
import fi.selbenix.editions.reader.view.AuxiliaryView
import fi.selbenix.editions.reader.view.SpreadView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
    hostView: SpreadView,
    pageId: String,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit,
) : PuzzleController.PuzzleControllerListener {

    /**
     * Held weakly so the manager does not keep the host view alive; later calls return early once
     * it is gone.
     */
    private val hostView: WeakReference<SpreadView> = WeakReference(hostView)
    private var controllers = ArrayList<PuzzleController>()
    /**
     * One background thread shared by every store on this page, so their file tasks run one after
     * another.
     */
    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var viewContainer: PuzzlesViewContainer? = null
    init {
        val context = hostView.context
        // With no context nothing is built, leaving viewContainer null and controllers empty.
        if (context != null) {
            viewContainer = PuzzlesViewContainer(
                context,
                updateLayoutCallback = {
                    updatePuzzlesLayouts()
                },
                clearFocusCallback = {
                    clearFocus()
                }
            )
            model.crosswords.forEach { crossword ->
                val crosswordStorageId = crossword.id + pageId
                val crosswordStoreUri = File(this.storagePath, crosswordStorageId).absolutePath
                val store = PuzzleStore(
                    path = crosswordStoreUri,
                    fileSystemExecutor = this.fileSystemExecutor,
                    mainThreadExecutor = UiThreadExecutor
                )
                val crosswordController = PuzzleController(
                    context,
                    crossword,
                    screenDensity,
                    store
                ).apply {
                    setListener(this@PageViewPuzzlesManager)
                }
                controllers.add(
                    crosswordController
                )
                viewContainer?.addView(crosswordController.view)
            }
            hostView.addAuxiliaryView(AuxiliaryView(viewContainer!!))
        }
    }
    fun invalidate() {
        // Shut down even when the host view is already gone; queued tasks still run but new ones
        // are refused.
        fileSystemExecutor.shutdown()
        val hostView = this.hostView.get() ?: return
        hostView.removeAuxiliaryView(viewContainer!!)
        viewContainer = null
        controllers.clear()
    }
    fun updateLayout(pageSize: Size, pageViewTop: Int, pageViewLeft: Int, pageViewWidth: Int, pageViewHeight: Int) {
        val hostView = this.hostView.get() ?: return
        val pageWidthPx = pageSize.width * screenDensity
        val pageHeightPx = pageSize.height * screenDensity
        // The container is laid out at the page's full pixel size and scaled: a 400 dp wide page
        // at density 2 is 800 px, and in a 400 px wide view scale is 0.5, so the right edge lands
        // 400 / 0.5 = 800 px past the left. The bottom reduces the same way to the page height in
        // pixels.
        val scale = pageViewWidth / pageWidthPx
        val pageViewRight = pageViewWidth * (1 / scale)
        val pageViewBottom = pageViewHeight * (1 / (pageViewHeight / pageHeightPx))
        viewContainer?.layout(
            pageViewLeft,
            pageViewTop,
            pageViewRight.toInt() + pageViewLeft,
            pageViewBottom.toInt() + pageViewTop
        )
        // Requires a live container; after invalidate viewContainer is null and this lookup would
        // throw.
        val auxiliaryView = hostView.getAuxiliaryView(viewContainer!!)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }
        auxiliaryView.setOriginalScale(scale)
        auxiliaryView.setOriginalPosition(pageViewLeft, pageViewTop)
    }
    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }
    private fun updatePuzzlesLayouts() {
        controllers.forEach { it.layoutView() }
    }
    private fun clearFocus() {
        controllers.forEach {
            it.clearFocus()
        }
    }
    /**
     * Clearing every other controller keeps at most one puzzle focused at a time.
     */
    override fun onFocusReceived(controller: PuzzleController) {
        controllers.forEach { other ->
            if (controller !== other) {
                other.clearFocus()
            }
        }
    }
    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }
}
